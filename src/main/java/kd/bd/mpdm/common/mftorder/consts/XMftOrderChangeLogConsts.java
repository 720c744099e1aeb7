/*
 * Defines the entity keys, field keys, code values and display hints used to log changes to
 * manufacturing orders. It also provides two helpers. getEntryFields returns the list of entry
 * fields that take part in change logging. getXMFTLogMap builds a map from log field keys to order
 * field keys; every one of its 19 pairs maps a key to the same string. The field array is one
 * shared static instance. The map is rebuilt on every call.
 */
package kd.bd.mpdm.common.mftorder.consts;

import java.util.HashMap;
import java.util.Map;

public class XMftOrderChangeLogConsts {
	/**
	 * There are two entity keys: the log itself and its child entry "entryentity". Keys prefixed
	 * KEY_ENTRY_ belong to the entry, and the rest belong to the header.
	 */
	public static final String KEY_ENTITYID = "pom_xmftorderlog";
	public static final String KEY_ENTITYID_ENTRY = "entryentity";

	// 表单字段标识
	public static final String KEY_SRCBILLID = "srcbillid"; // 源单ID
	public static final String KEY_SRCBILLNO = "srcbillno"; // 源单编号
	public static final String KEY_SRCBILLENTRYSEQ = "srcbillentryseq"; // 源单分录序号
	public static final String KEY_SRCBILLVERSION = "srcbillversion"; // 源单版本号
	public static final String KEY_ORG = "org"; // 组织
	/**
	 * This is a dotted path that reads the name property of the org reference, not a field of its
	 * own.
	 */
	public static final String KEY_ORGNAME = "org.name"; // 组织名称
	public static final String KEY_SRCBILLENTRYID = "srcbillentryid"; // 源单投料分录ID

	public static final String KEY_XBILLID = "xbillid"; // 工单ID
	public static final String KEY_XBILLNO = "xbillno"; // 工单编号
	public static final String KEY_XREASON = "xreason"; // 变更原因
	public static final String KEY_CREATOR = "creator"; // 创建人
	public static final String KEY_BIZTIME = "biztime"; // 处理时间
	public static final String KEY_XBILLJSON = "xbilljson"; // 工单json
	public static final String KEY_XMDJSON = "xmdjson"; // 工单基础数据json
	public static final String KEY_XBILLENTRYID = "xbillentryid"; // 工单分录ID
	public static final String KEY_XBILLENTRYSEQ = "xbillentryseq"; // 工单分录序号
	public static final String KEY_SRCBILLJSON = "srcbilljson"; // 源单json

	public static final String KEY_ENTRY_CHANGETYPE = "changetype"; // 变更类型
	/**
	 * Code "A" marks a new record and "B" a modified one. The same letters are used by
	 * KEY_CHANGE_STATUS_A and B for a different meaning, order status.
	 */
	public static final String KEY_ENTRY_CHANGETYPE_MOD = "B"; // 变更类型修改
	public static final String KEY_ENTRY_CHANGETYPE_NEW = "A"; // 变更类型新增
	public static final String KEY_ENTRY_SEQFIELD = "seqfield"; // 变更名称
	public static final String KEY_ENTRY_PRODUCTTYPE = "producttype"; // 产品类型
	public static final String KEY_ENTRY_MATERIAL = "material"; // 物料
	public static final String KEY_ENTRY_MATERIALNAME = "materialname"; // 物料名称
	public static final String KEY_ENTRY_SRCBILLNOENTRY = "srcbillnoentry"; // 源单分录编号
	public static final String KEY_ENTRY_SRCBILLSEQENTRY = "srcbillseqentry"; // 源单分录序号
	public static final String KEY_ENTRY_QTY = "qty"; // 分录数量
	public static final String KEY_ENTRY_PLANPREPARETIME = "planpreparetime"; // 生产准备日期
	public static final String KEY_ENTRY_PLANBEGINTIME = "planbegintime"; // 计划开始日期
	public static final String KEY_ENTRY_PLANENDTIME = "planendtime"; // 计划结束日期
	public static final String KEY_ENTRY_INWARDEPT = "inwardept"; // 入库部门
	public static final String KEY_ENTRY_WAREHOUSE = "warehouse"; // 仓库
	public static final String KEY_ENTRY_LOCATION = "location"; // 仓位
	public static final String KEY_ENTRY_ISCONTROLQTY = "iscontrolqty"; // 是否数量控制
	public static final String KEY_ENTRY_RCVINHIGHLIMIT = "rcvinhighlimit"; // 超领上限(%)
	public static final String KEY_ENTRY_RCVINLOWLIMIT = "rcvinlowlimit"; // 超领下限(%)
	public static final String KEY_ENTRY_INWARMAX = "inwarmax"; // 分录入库上限
	public static final String KEY_ENTRY_INWARMIN = "inwarmin"; // 分录入库下限

	/**
	 * An old and a new value are joined with " -> ", whose spaces are part of the constant. The up
	 * and down arrows mark the direction of a change. The three color names go with the flags:
	 * blue for the transition, red for up, green for down.
	 */
	public static final String KEY_CHANGE_FLAG_UP = "↑";
	public static final String KEY_CHANGE_FLAG_DOWM = "↓";
	public static final String KEY_CHANGE_FLAG_TRAN = " -> ";
	public static final String KEY_CHANGE_FLAG_TRAN_COLOR = "blue";
	public static final String KEY_CHANGE_FLAG_TRAN_COLOR_UP = "red";
	public static final String KEY_CHANGE_FLAG_TRAN_COLOR_DOWM = "green";

	public static final String KEY_ENTRY_MATERIALUNITID = "unit";
	public static final String KEY_ENTRY_PRECISION = "precision";
	public static final String KEY_ENTRY_PRECISIONACCOUNT = "precisionaccount";
	/**
	 * This is a date pattern, not a field key. HH is the 24-hour clock, and lowercase mm means
	 * minutes, unlike uppercase MM, which means month.
	 */
	public static final String KEY_ENTRY_DATEFORMAT = "yyyy/MM/dd HH:mm";

	public static final String KEY_ENTRY_BATCHNO = "batchno";// 批号
	public static final String KEY_ENTRY_BASEQTY = "baseqty";// 主单位数量
	public static final String KEY_ENTRY_OUTPUTOPERATION = "outputoperation";// 产出工序
	public static final String KEY_ENTRY_ISREQAPPLY = "isreqapply";// 生成领料申请

	public static final String KEY_CHANGE_STATUS = "changestatus"; // 工单状态
	public static final String KEY_CHANGE_STATUS_A = "A"; // 工单状态 计划
	public static final String KEY_CHANGE_STATUS_B = "B"; // 工单状态 审核

	/**
	 * Unlike the other keys, this value mixes upper and lower case. Code that matches keys
	 * case-sensitively must use it exactly as written.
	 */
	public static final String KEY_USEORGIDFILTER = "useorgIdFilter";

	public static final String KEY_TBMAIN = "tbmain";
	public static final String KEY_BOS_LIST = "bos_list";
	public static final String KEY_CHANGELOG = "tblshowchangelog";
	public static final String KEY_CHANGELOGDETAIL = "changelogdetail";
	public static final String KEY_WORKCENTER = "workcenter";// 工作中心
	public static final String KEY_MANUVERSION = "manuversion";// 生产版本
	public static final String KEY_BOMID = "bomid";// BOM
	public static final String KEY_PROCESSROUTE = "processroute";// 工艺路线
	public static final String KEY_EXPENDBOMTIME = "expendbomtime";// BOM展开时间

	/**
	 * The array also contains literal keys with no constant of their own: auxptyqty, estscrapqty
	 * and materielmasterid. It includes inwarmax and inwarmin, which getXMFTLogMap does not map,
	 * so looking up any of those five fields in that map returns null.
	 */
	private final static String[] ENTRYFIELDS = new String[] { KEY_ENTRY_QTY, KEY_ENTRY_BASEQTY, "auxptyqty",
			KEY_ENTRY_PLANBEGINTIME, KEY_ENTRY_PLANENDTIME, KEY_ENTRY_ISCONTROLQTY, KEY_ENTRY_RCVINHIGHLIMIT,
			KEY_ENTRY_RCVINLOWLIMIT, KEY_ENTRY_INWARMAX, KEY_ENTRY_INWARMIN, KEY_ENTRY_INWARDEPT, KEY_ENTRY_WAREHOUSE,
			KEY_ENTRY_LOCATION, "estscrapqty", KEY_ENTRY_PLANPREPARETIME, "materielmasterid", KEY_ENTRY_BATCHNO,
			KEY_ENTRY_BASEQTY, KEY_ENTRY_OUTPUTOPERATION, KEY_ENTRY_ISREQAPPLY, KEY_WORKCENTER, KEY_MANUVERSION,
			KEY_BOMID, KEY_PROCESSROUTE, KEY_EXPENDBOMTIME };

	public static String[] getEntryFields() {
		// This returns the shared array itself, not a copy. An element a caller writes into it is
		// seen by every later caller, even though the field is private.
		return ENTRYFIELDS;
	}

	public static Map<String, String> getXMFTLogMap() {
		// A new map is built on each call, so callers may change it without affecting anyone else.
		// With an initial capacity of 16 and the default load factor of 0.75, the 13th of the 19
		// entries pushes the size past 12 and triggers a resize to 32.
		Map<String, String> XMFTLOGANDORDERCORRESPODINGMAP = new HashMap<>(16);
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_QTY, "qty");
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_PLANPREPARETIME, "planpreparetime"); // 生产准备日期
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_PLANBEGINTIME, "planbegintime"); // 计划开始日期
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_PLANENDTIME, "planendtime"); // 计划结束日期
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_INWARDEPT, "inwardept"); // 入库部门
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_WAREHOUSE, "warehouse"); // 仓库
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_LOCATION, "location"); // 仓位
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_ISCONTROLQTY, "iscontrolqty"); // 是否数量控制
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_RCVINHIGHLIMIT, "rcvinhighlimit"); // 超领上限(%)
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_RCVINLOWLIMIT, "rcvinlowlimit"); // 超领下限(%)
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_BATCHNO, "batchno");// 批号
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_BASEQTY, "baseqty");// 主单位数量

		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_OUTPUTOPERATION, "outputoperation");// 产出工序
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_ENTRY_ISREQAPPLY, "isreqapply");// 是否生成领料申请
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_WORKCENTER, "workcenter");
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_MANUVERSION, "manuversion");
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_BOMID, "bomid");
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_PROCESSROUTE, "processroute");
		XMFTLOGANDORDERCORRESPODINGMAP.put(KEY_EXPENDBOMTIME, "expendbomtime");

		// The keys are the constants' values, so every key here equals its mapped value, for
		// example "qty" to "qty". Looking up a key that is not listed returns null.
		return XMFTLOGANDORDERCORRESPODINGMAP;
	}

}
