/*
 * Holds the string keys for the fields, entries and add/delete buttons of the serial-number bill
 * configuration form. It also holds the short code values written into some of those fields, and
 * three lists of fixed column names for the main file, move track and move-track relation tables.
 * There are no methods and no state beyond these constants. OPERATE_WHERE is the only derived key:
 * it joins an entry key and a field key. The fixed column lists come from Arrays.asList, so they
 * are fixed-size and shared by every caller. Calling add or remove on them throws
 * UnsupportedOperationException, while set changes the one shared copy.
 */
package kd.bd.mpdm.common.mftorder.consts;

import java.util.Arrays;
import java.util.List;

/**
 * Every member is a static constant, so callers read the values directly and never need an
 * instance.
 */
public class SNBillConfigConsts {
    // 序列号摘要
    public static final String KEY_SNBILLCONFIG = "sbs_snbillconfig";

    // 基本信息
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String SRCBILLOBJ = "srcbillobj";
    public static final String SRCBILLENTRY = "srcbillentry";
    public static final String SRCBILLENTRYNAME = "srcbillentryname";
    public static final String ENABLE = "enable";
    public static final String MASTERFILETYPE = "masterfiletype";
    public static final String ISPRESET = "ispreset";

    // 单据范围
    public static final String BILLFILTERGRID = "billfiltergrid";
    public static final String BILLFILTER = "billfilter";
    /**
     * INVFLU stores one of the INVFLU_* codes declared further down. Those codes "1" to "3" have
     * the same values as SNMainFileConsts.INV_ELUCTUATE_INCREASE, SUBSTRACT and INCANDSUB.
     */
    public static final String INVFLU = "invflu";

    // 形态转换
    public static final String ISTRAN = "istran";
    public static final String SNREQBILL = "snreqbill";
    public static final String MATERIALCOL = "materialcol";
    public static final String SNBASEQTYCOL = "snbaseqtycol";

    // 生命周期
    public static final String SNSTATUS = "snstatus";

    public static final String GENSN = "gensn";

    // 每日快照
    public static final String BALANCETYPE = "balancetype";	// 是否生成SN每日库存存量表
    /**
     * The three balance keys below name the fields that hold table names and a database route, not
     * the tables themselves.
     */
    public static final String BALANCE_TABLE = "tablename";	// SN每日库存存量表
    public static final String BALANCE_SNAPSHOT = "snapshottable";	// SN库存存量快照表
    public static final String BALANCE_DBROUTE = "balancedbroute";	// 表所属库

    // 生成控制
    public static final String ALLOWEMPTY = "allowempty";	// 单据允许为空
    public static final String ALLOWSPLIT = "allowsplit";	// 允许拆分

    // 触发服务设置
    public static final String OPERATEENTRY = "operateentry";
    public static final String OPERATE = "operate";
    public static final String SNSERVICES = "snservices";

    /**
     * This evaluates to "operateentry.operate", a dotted path to the operate field inside the
     * operate entry. It is a compile-time constant, so its value is inlined into the classes that
     * use it. Those classes must be recompiled if either part changes.
     */
    public static final String OPERATE_WHERE = OPERATEENTRY + "." + OPERATE;

    // 主档
    public static final String SNMAINFENTRY = "snmainfentry";
    /**
     * The main file, move track and tracked-value entries follow the same four-key pattern: a
     * column number and column, then a source-bill column number and source-bill column.
     */
    public static final String SNMAINFCOLNO = "snmainfcolno";
    public static final String SNMAINFCOL = "snmainfcol";
    public static final String SNMAINFSRCBILLCOLNO = "snmainfsrcbillcolno";
    public static final String SNMAINFSRCBILLCOL = "snmainfsrcbillcol";

    // 移动轨迹
    public static final String SNTRACKENTRY = "sntrackentry";
    public static final String SNTRACKCOLNO = "sntrackcolno";
    public static final String SNTRACKCOL = "sntrackcol";
    public static final String SNTRACKSRCBILLCOLNO = "sntracksrcbillcolno";
    public static final String SNTRACKSRCBILLCOL = "sntracksrcbillcol";

    // 跟踪携带值
    public static final String SNTRKVALENTRY = "sntrkvalentry";
    public static final String SNTRKVALCOLNO = "sntrkvalcolno";
    public static final String SNTRKVALCOL = "sntrkvalcol";
    public static final String SNTRKVALSRCBILLCOLNO = "sntrkvalsrcbillcolno";
    public static final String SNTRKVALSRCBILLCOL = "sntrkvalsrcbillcol";

    // 分录增删按钮
    public static final String OPERATEADDENTRY = "operateaddentry";
    /**
     * Each editable entry has its own add and delete button key. Renaming an entry means checking
     * its paired button keys as well.
     */
    public static final String OPERATEDELENTRY = "operatedelentry";
    public static final String SNMAINFADDENTRY = "snmainfaddentry";
    public static final String SNMAINFDELENTRY = "snmainfdelentry";
    public static final String SNTRACKADDENTRY = "sntrackaddentry";
    public static final String SNTRACKDELENTRY = "sntrackdelentry";
    public static final String SNTRKVALADDENTRY = "sntrkvaladdentry";
    public static final String SNTRKVALDELENTRY = "sntrkvaldelentry";

    /**
     * The codes are strings, not numbers, so compare them with equals rather than ==. Note that
     * "3" stands for transfer in and out together, not for a sum of "1" and "2".
     */
    public static final String INVFLU_ADD = "1";	// 增加库存计数器
    public static final String INVFLU_SUB = "2";	// 减少库存计数器

    public static final String INVFLU_TRAN = "3";	// 转入转出库存计数器

    /**
     * These have the same values as SNMainFileConsts.INVS_TRANSTYPE_DIRECTION_POSI and NEGA. Both
     * sets must change together if either does.
     */
    public static final String BIZDIRECTION_POSI = "0";	// 业务方向正向
    public static final String BIZDIRECTION_NEGA = "1";	// 业务方向反向

    /**
     * The four service codes come in do/undo pairs: submit "1" with "2", and audit "3" with "4".
     */
    public static final String SNSERVICE_SUBMIT = "1";		// 提交
    public static final String SNSERVICE_UNSUBMIT = "2";	// 撤销
    public static final String SNSERVICE_AUDIT = "3";		// 审核
    public static final String SNSERVICE_UNAUDIT = "4";		// 反审核

    /**
     * Code "4" is a separate value for the case where both "2" and "3" apply, not a combination of
     * their flags.
     */
    public static final String SNGENPOINT_ONLYPRE = "1";		// 仅开启预生成
    public static final String SNGENPOINT_IN = "2";		// 入库后生成
    public static final String SNGENPOINT_OUT = "3"; // 出库后生成
    public static final String SNGENPOINT_INOUT = "4";	// 入库和出库后生成

    /**
     * The L suffix is required because this id is far larger than Integer.MAX_VALUE.
     */
    public static final long DEFAULT_MASTERFILETYPEID = 1401417099242528768L; // 默认主档类型

    // SN主档固定列
    public static final List<String> SNMAINFILE_FIXCOLS = Arrays.asList(
            "masterfiletype",
            "number",
            "snstatus",
            "isimport",
            "status",
            "enable",
            "material",
            "sbillinvfluctuation",
            "billid",
            "sourcebilltype",
            "sourcebillentrytype",
            "sourcebillentryid",
            "occupybillid",
            "occupybilltype",
            "occupybillentrytype",
            "occupybillentryid",
            "finalaudittrailid",
            "increaseinvcounter",
            "substractinvcounter",
            "traincreaseinvcounter",
            "trasubstractinvcounter",
            "nowinvaccid",
            "creator",
            "createtime",
            "modifier",
            "modifytime",
            "disabler",
            "disabledate",
            "curinvorg",
            "curwarehous",
            "curlocation");

    // SN移动轨迹固定列
    public static final List<String> SNMOVETRACK_FIXCOLS = Arrays.asList(
            "snmainfile",
            "snid",
            "billstatus",
            "auditdate",
            "billid",
            "billtype",
            "billentryid",
            "billentrytype",
            "srcinvaccid",
            "nowinvaccid",
            "balancetype",
            "increaseinvcounter",
            "substractinvcounter",
            "traincreaseinvcounter",
            "trasubstractinvcounter");

    // SN移动轨迹关系表固定列
    public static final List<String> SNMOVETRACKREL_FIXCOLS = Arrays.asList(
            "snmainfileid",
            "trackid");
}
