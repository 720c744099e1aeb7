/*
 * Gathers the string keys of a process report bill in one place. These are the operation codes,
 * the bill key, header entry fields, the flow, report, return and other-output sub-entries, and
 * some form and material keys. Every member is a public static final String set from a literal, so
 * each is a compile-time constant that Java copies into the classes that read it. Changing a value
 * means rebuilding those classes as well. The class has no state or methods, and several names in
 * different groups hold exactly the same text.
 */
package kd.bd.mpdm.common.consts;

/**
 * Keys are matched as plain text, so two constants with equal values cannot be told apart by any
 * lookup. ENT_OPRUNIT and KEY_OPRUNIT are both oprunit, for example. Changing one of such a pair
 * alone makes the two names point at different fields.
 */
public class PropProcessReportConsts {

    /** 操作**/
    public static final String OPTION_SAVE = "save";
    /**
     * The operation codes are lowercase, and String.equals is case-sensitive, so a comparison such
     * as OPTION_SUBMIT.equals(op) matches submit but not Submit.
     */
    public static final String OPTION_SUBMIT = "submit";
    public static final String OPTION_DELETE = "delete";

    /** 单据标识 **/
    public static final String KEY_BILLENTITY = "prop_processreportbill";

    /** 业务字段标识 **/
    public static final String HEAD_TRANSACTIONTYPE = "transactiontype"; //操作类型
    /**
     * Same text as KEY_STAFFREPORT further down, so either name reaches the same field.
     */
    public static final String HEAD_STAFFREPORT = "staffreport"; //报工人
    public static final String HEAD_PRODUCTWORKSHOP = "productworkshop"; //生产车间
    public static final String HEAD_CHECKCOOPATION = "checkcoopation"; //校验协作工序
    /**
     * KEY_ENTRY_MANUFACTURENUN holds this same text, entrymanufacturenun, and
     * HEAD_ENTRYMANUFACTUREROW likewise equals KEY_ENTRY_MANUFACTUREROW.
     */
    public static final String HEAD_ENTRYMANUFACTURENUN = "entrymanufacturenun"; //生产订单编号
    public static final String HEAD_ENTRYMANUFACTUREROW = "entrymanufacturerow"; //生产订单行号
    /**
     * The four header keys for report type, remark, work unit and resource are repeated word for
     * word by KEY_ENTRY_REPORTTYPE, KEY_ENTRY_REMARK, KEY_ENTRY_OPRUNIT and KEY_ENTRY_RESOURCE.
     */
    public static final String HEAD_ENTRYREPORTTYPE = "entryreporttype"; //报工类型
    public static final String HEAD_ENTRYREMARK = "entryremark"; //备注
    public static final String HEAD_ENTRYOPRUNIT = "entryoprunit"; //作业单位
    public static final String HEAD_ENTRYRESOURCE = "entryresource"; //报工资源
    public static final String HEAD_ENTRYQUALIFYQTY = "entryqualifyqty"; //合格数
    public static final String HEAD_ENTRYWORKWASTEQTY = "entryworkwasteqty"; //工时报废数量
    public static final String HEAD_ENTRYCOMPLETQTY = "entrycompletqty"; //完工数
    public static final String HEAD_ENTRYSCRAPQTY = "entryscrapqty"; //报废数
    /**
     * The text entrytotalqualifyqty differs from ENT_TOTALQUALIFYQTY, which is totalqualifyqty, so
     * the header entry and the report sub-entry keep this running total in two separate fields.
     */
    public static final String HEAD_ENTRYTOTALQUALIFYQTY = "entrytotalqualifyqty"; //累计合格数
    public static final String HEAD_ENTRYREWORKQTY = "entryreworkqty"; //返工数
    public static final String HEAD_ENTRYPROCESSSEQ = "entryprocessseq"; //工序顺序
    /**
     * Equal to KEY_ENTRY_AUXPROPERTY, and the batch number key below equals KEY_ENTRY_BATCHNO.
     */
    public static final String HEAD_ENTRYAUXPROPERTY = "entryauxproperty"; //辅助属性
    public static final String HEAD_ENTRYBATCHNO = "entrybatchno"; //批号
    public static final String HEAD_ENTRYLOT = "entrylot";//批次属性

    public static final String HEAD_ENTRYTOTALCOMPLETQTY = "entrytotalcompletqty"; //累计完工数
    public static final String HEAD_ENTRYTOTALWORKWASTEQTY = "entrytotalworkwasteqty"; //工时报废累计数
    public static final String HEAD_ENTRYOPRANAME = "entryopraname"; //作业活动名称
    public static final String HEAD_ENTRYSEQREPORTCTRL = "entryseqreportctrl"; //顺序报工控制
    public static final String HEAD_ENTRYREWORKMETHOD = "entryreworkmethod"; //返工安排方法
    /**
     * Unlike its neighbours the text has no entry prefix. It is the same productid as
     * KEY_ENTRY_PRODUCTID.
     */
    public static final String HEAD_PRODUCTID = "productid"; //产品
    public static final String HEAD_ENTRYCONFIRMOPRSTATUS = "entryconfirmoprstatus"; //工序状态
    public static final String HEAD_ENTRYOPRNO = "entryoprno"; //作业编码
    public static final String HEAD_ENTRYOPRA = "entryopra"; //作业活动
    /**
     * Its text is entrymfttechnics, while KEY_ENTRY_MFTTECHNICS and ENT_MFTTECHNICS are both plain
     * mfttechnics, so these are not interchangeable.
     */
    public static final String HEAD_ENTRYMFTTECHNICS = "entrymfttechnics";
    public static final String HEAD_ENTRYTOTALSCRAPQTY = "entrytotalscrapqty"; //报废累计数

    /** 流程子分录 **/
    public static final String HEAD_ENTRYMANUFACTURENUN2 = "entrymanufacturenun2"; //生产订单编号
    /**
     * Flow sub-entry keys end in 2, except the pair at the end of this group, which end in 1.
     */
    public static final String HEAD_ENTRYMANUFACTUREROW2 = "entrymanufacturerow2"; //生产订单行号
    public static final String HEAD_ENTRYOPRA2 = "entryopra2"; //作业活动
    public static final String HEAD_ENTRYOPRANAME2 = "entryopraname2"; //作业活动名称
    public static final String HEAD_ENTRYMFTTECHNICS2 = "entrymfttechnics2"; //工艺路线
    public static final String HEAD_ENTRYOPRNO2 = "entryoprno2"; //作业编码
    public static final String HEAD_ENTRYPROCESSSEQ2 = "entryprocessseq2"; //工序顺序
    /**
     * Same text as KEY_ENTRY_MANUFACTURENUN_A, and the row key after it equals
     * KEY_ENTRY_MANUFACTUREROW_A.
     */
    public static final String HEAD_ENTRYMANUFACTURENUN1 = "entrymanufacturenun1"; //生产订单编号
    public static final String HEAD_ENTRYMANUFACTUREROW1 = "entrymanufacturerow1"; //生产订单行号
    public static final String KEY_REPSUBENTRYENTITY = "repsubentryentity";
    public static final String ENT_FIRSTINSPECTION = "firstinspection";

    /** 报工子分录 **/
    public static final String ENT_MANUFACTURENUN = "manufacturenun"; //生产订单编号
    public static final String ENT_MANUFACTUREROW = "manufacturerow"; //生产订单行号
    /**
     * Three separate order-related id keys exist in this group: manufactureid, manuinbillentryid
     * and manufactureentryid. Only the last is shared, with KEY_MANUFACTUREENTRYID.
     */
    public static final String ENT_MANUFACTUREID = "manufactureid"; //生产订单内码
    public static final String ENT_MATERIAL = "material"; //物料编码
    public static final String ENT_OPRUNIT = "oprunit"; //作业单位
    public static final String ENT_MATERTYPE = "matertype"; //物料类型
    public static final String ENT_MATERNAME = "matername"; //物料名称
    public static final String ENT_MATERMODEL = "matermodel"; //规格型号
    public static final String ENT_QUALIFYQTY = "qualifyqty"; //合格数量
    public static final String ENT_SCRAPQTY = "scrapqty"; //报废数量
    public static final String ENT_WORKWASTEQTY = "workwasteqty"; //工时报废数量
    public static final String ENT_REWORKQTY = "reworkqty"; //返工数量
    public static final String ENT_COMPLETQTY = "completqty"; //完工数量
    public static final String ENT_REPORTTYPE = "reporttype"; //报工类型
    public static final String ENT_REMARKS = "remarks"; //备注
    public static final String ENT_AUXPROPERTY = "auxproperty"; //辅助属性
    public static final String ENT_BATCHNO = "batchno"; //批号
    public static final String ENT_LOT="lot";//批次
    public static final String ENT_RESOURCE = "resource"; //报工资源
    /**
     * The text qtyfield says nothing of its content and is shared with KEY_QTYFIELD. qtyfield1 is
     * a different field with no second name.
     */
    public static final String ENT_QTYFIELD = "qtyfield"; //累计合格数量
    public static final String ENT_QTYFIELD1 = "qtyfield1"; //累计完工数量
    /**
     * Each running total in this group is a separate key from its per-report quantity.
     * totalscrapqty is distinct from scrapqty, and totalreworkqty from reworkqty.
     */
    public static final String ENT_TOTALSCRAPQTY = "totalscrapqty"; //累计报废数
    public static final String ENT_TOTALREWORKQTY = "totalreworkqty"; //累计返工数
    public static final String ENT_WAREHOUSEPOINT = "warehousepoint"; //点验仓
    public static final String ENT_TOTALWORKWASTEQTY = "totalworkwasteqty"; //累计工时报废数
    /**
     * Carries the suffix 3 used by the return fields further down, yet auxproperty3 is a separate
     * key from both auxproperty and any return-field key.
     */
    public static final String ENT_AUXPROPERTY3 = "auxproperty3"; //辅助属性ID
    public static final String ENT_OPRENTRYID = "oprentryid"; //作业分录内码
    public static final String ENT_REPACTUALQTY = "repactualqty"; //实报数量
    public static final String ENT_MFTTECHNICS = "mfttechnics"; //工艺路线
    public static final String ENT_REPACTIVITYNAME = "repactivityname"; //作业活动名称
    public static final String ENT_REPACTIVITYUNIT = "repactivityunit"; //作业单位
    public static final String ENT_REPACTIVITY = "repactivity"; //作业活动
    public static final String ENT_MANUINBILLENTRYID = "manuinbillentryid"; // 生产订单分录内码
    public static final String ENT_REPRESOURCES = "represources"; //报工资源
    public static final String ENT_ACTSTANDARDFORMULA = "actstandardformula"; //标准工时
    public static final String ENT_SOURCEID = "sourceid"; //来源单据内码
    public static final String ENT_WORKCENTER = "workcenter"; //工作中心
    public static final String ENT_CONFIRMOPRSTATUS = "confirmoprstatus"; //确认作业完工状态
    /**
     * ENT_TOTALCOMPLETQTY is totalcompletqty and ENT_QTYFIELD1 is qtyfield1. Both have been given
     * the same meaning, but as text they are two different fields.
     */
    public static final String ENT_TOTALCOMPLETQTY = "totalcompletqty"; //累计完工数
    public static final String ENT_REPACTUALFINISHTIME = "repactualfinishtime"; //实际完工时间
    public static final String ENT_OPRANAME = "opraname"; // 作业活动名称
    public static final String ENT_SEQREPORTCTRL = "seqreportctrl"; // 顺序报工控制
    public static final String ENT_ISREWORKREPORT = "isreworkreport";//是否返工
    public static final String ENT_REWORKMETHOD = "reworkmethod";//返工安排方法
    public static final String ENT_PROCESSSEQ = "processseq";  //工序顺序
    /**
     * proportion and proportion1 are distinct keys. Only the first also appears as KEY_PROPORTION.
     */
    public static final String ENT_PROPORTION = "proportion"; //母子件比例
    public static final String ENT_PROPORTION1 = "proportion1"; //母子件比例
    public static final String ENT_REPBASEQTY = "repbaseqty"; //基本数量
    public static final String ENT_SEQUNIT = "sequnit"; //单位
    /**
     * ENT_OPRNO equals KEY_ENTRY_OPRNO, and ENT_PROCESSSEQ equals KEY_ENTRY_PROCESSSEQ. Despite
     * that prefix, neither text starts with entry.
     */
    public static final String ENT_OPRNO = "oprno";                     // 作业编码
    public static final String ENT_OPRA = "opra";                       // 作业活动
    public static final String ENT_TOTALQUALIFYQTY = "totalqualifyqty"; //累计合格数
    public static final String ENT_REPACTUALBEGINTIME = "repactualbegintime"; // 实际开工时间
    /**
     * Same text as KEY_MANUFACTUREENTRYID. manufactureentryid3 in the return group is a different
     * key.
     */
    public static final String ENT_MANUFACTUREENTRYID = "manufactureentryid"; // 生产订单分录内码

    /** 工序返回字段 **/
    public static final String ENT_SRCORDERID2 = "srcorderid2"; //来源单据内码
    /**
     * Return-field keys take the suffix 2 through the production unit key, then the suffix 3 from
     * manufacturenun3 on. A concept found in both runs, such as batchno2 and batchno3, is held in
     * two unrelated fields.
     */
    public static final String ENT_SRCORDERENTRYID2 = "srcorderentryid2"; //来源单据分录内码
    public static final String ENT_BATCHNO2 = "batchno2"; //批号
    public static final String ENT_MATERMODEL2 = "matermodel2"; //规格型号
    /**
     * scrapqty2 and junkqty2 are separate keys even though both count scrapped quantity. Code
     * reading one does not see values written to the other.
     */
    public static final String ENT_SCRAPQTY2 = "scrapqty2"; //报废数量
    public static final String ENT_POSITION2 = "position2"; //仓位
    public static final String ENT_WAREHOUSE2 = "warehouse2"; //仓库
    public static final String ENT_REMARKS2 = "remarks2"; //备注
    public static final String ENT_QUALIFYQTY2 = "qualifyqty2"; //合格数量
    /**
     * receiveqty2 and receiveqty3 are likewise two fields. repairqty2 and repairqty3 follow the
     * same pattern.
     */
    public static final String ENT_RECEIVEQTY2 = "receiveqty2"; //送货数量
    public static final String ENT_RECEIVEQTY3 = "receiveqty3"; //入库数
    public static final String ENT_JUNKQTY2 = "junkqty2"; //报废数量
    public static final String ENT_REPAIRQTY2 = "repairqty2"; //返修数
    public static final String ENT_REPAIRQTY3 = "repairqty3"; //返修数量
    public static final String ENT_REWORKQTY2 = "reworkqty2"; //返工数量
    public static final String ENT_COMPLETQTY2 = "completqty2"; //完工数量
    public static final String ENT_OWNERTYPE2 = "ownertype2"; //货主类型
    public static final String ENT_INWARCONSIGNER2 = "inwarconsigner2"; //入库货主
    public static final String ENT_MATERNAME2 = "matername2"; //物料名称
    public static final String ENT_OUTPUTTYPE2 = "outputtype2"; //产出类型
    public static final String ENT_WORKWASTEQTY2 = "workwasteqty2"; //工时报废数
    public static final String ENT_INWAREHOUSEORG2 = "inwarehouseorg2"; //入库组织
    public static final String ENT_MATERIAL2 = "material2"; //物料编码
    public static final String ENT_REPACTIVITYUNIT2 = "repactivityunit2"; //作业单位
    public static final String ENT_PORODUCEUNIT2 = "produceunit2"; //生产单位
    /**
     * From here the keys carry no trailing comment. Their meaning can only be read from the
     * matching suffix-2 or report-entry key, such as manufacturenun3 beside manufacturenun.
     */
    public static final String ENT_MANUFACTURENUN3 = "manufacturenun3";
    public static final String ENT_MANUFACTUREROW3 = "manufacturerow3";
    public static final String ENT_WAREHOUSE3 = "warehouse3";
    public static final String ENT_MATERMODEL3 = "matermodel3";
    public static final String ENT_SCRAPQTY3 = "scrapqty3";
    /**
     * The cumulative storage totals, totalqualifystorageqty3, totalscrapstorageqty3 and
     * totalwarehouseqty3, exist only in the suffix-3 run and have no suffix-2 counterpart.
     */
    public static final String ENT_TOTALQUALIFYSTORAGEQTY3 = "totalqualifystorageqty3";
    public static final String ENT_QUALIFYQTY3 = "qualifyqty3";
    public static final String ENT_OWNERTYPE3 = "ownertype3";
    public static final String ENT_INWARCONSIGNER3 = "inwarconsigner3";
    public static final String ENT_MATERNAME3 = "matername3";
    public static final String ENT_TOTALSCRAPSTORAGEQTY3 = "totalscrapstorageqty3";
    public static final String ENT_BATCHNO3 = "batchno3";
    public static final String ENT_UNITFIELD3 = "unitfield3";
    public static final String ENT_PORODUCEUNIT3 = "produceunit3";
    public static final String ENT_POSITION3 = "position3";
    public static final String ENT_INWAREHOUSEORG3 = "inwarehouseorg3";
    public static final String ENT_MATERIAL3 = "material3";
    public static final String ENT_MATERTYPE3 = "matertype3";
    public static final String ENT_TOTALWAREHOUSEQTY3 = "totalwarehouseqty3";
    public static final String ENT_MANUFACTUREENTRYID3 = "manufactureentryid3";
    /**
     * previousentry and nextentry have no numeric suffix, unlike the return fields around them.
     */
    public static final String KEY_PREVIOUS_ENTRY = "previousentry";
    public static final String KEY_NEXT_ENTRY = "nextentry";

    /** 其它产出子分录 **/
    public static final String KEY_OTHERPRODUCTENTITY = "otherproductentity"; //子分录
    /**
     * Each field in this group is paired with a twin whose text is entry plus its own.
     * completbaseqty goes with entrycompletbaseqty, and baseunit with entrybaseunit.
     */
    public static final String ENT_BASEUNIT = "baseunit";//基本单位
    public static final String ENT_ENTRYBASEUNIT = "entrybaseunit";//分录-基本单位
    public static final String ENT_PUSHINSPECTIONBASEQTY = "pushinspectionbaseqty";//下推点检任务基础单位数量
    /**
     * This text is not entry plus pushinspectionbaseqty, so code that builds the entry key by
     * adding the prefix would not reach it. Use the constant itself.
     */
    public static final String ENT_ENTRYPHSHINSPECTIONBASEQTY = "entryphinspectionbaseqty";//分录-下推点检任务基础单位数量
    public static final String ENT_INSPECTIONBASEQTY = "inspectionbaseqty";//已点检合格数量
    public static final String ENT_ENTRYINSPECTIONBASEQTY = "entryinspectionbaseqty";//分录-已点检合格数量
    public static final String ENT_COMPLETBASEQTY = "completbaseqty";//完工数量
    public static final String ENT_ENTRYCOMPLETBASEQTY = "entrycompletbaseqty";//分录-完工数量
    public static final String ENT_QUALIFYBASEQTY = "qualifybaseqty";//合格数量
    public static final String ENT_ENTRYQUALIFYBASEQTY = "entryqualifybaseqty";//分录-合格数量
    public static final String ENT_RECEIVEBASEQTY = "receivebaseqty";//入库数量
    public static final String ENT_ENTRYRECEIVEBASEQTY = "entryreceivebaseqty";//分录-入库数量
    public static final String ENT_WORKWASTEBASEQTY = "workwastebaseqty";//工时报废数量
    public static final String ENT_ENTRYWORKWASTEBASEQTY = "entryworkwastebaseqty";//分录-工时报废数量
    /**
     * scrapbaseqty and junkbaseqty are distinct base-unit keys, matching the separate scrap and
     * junk quantities elsewhere.
     */
    public static final String ENT_SCRAPBASEQTY = "scrapbaseqty";//实报（不良）数量
    public static final String ENT_ENTRYSCRAPBASEQTY = "entryscrapbaseqty";//分录-实报（不良）数量
    public static final String ENT_JUNKBASEQTY = "junkbaseqty";//报废数量
    public static final String ENT_ENTRYJUNKBASEQTY = "entryjunkbaseqty";//分录-报废数量
    public static final String ENT_REPAIRBASEQTY = "repairbaseqty";//返修数
    public static final String ENT_ENTRYREPAIRBASEQTY = "entryrepairbaseqty";//分录-返修数
    public static final String ENT_CHECKREWORKBASEQTY = "checkreworkbaseqty";//返工数
    public static final String ENT_ENTRYCHECKREWORKBASEQTY = "entrycheckreworkbaseqty";//分录-返工数
    /**
     * These four plain quantity keys sit beside their base-unit versions but have no
     * entry-prefixed twin here.
     */
    public static final String ENT_RECEIVEQTY = "receiveqty";//入库数量
    public static final String ENT_JUNKQTY = "junkqty";//报废数
    public static final String ENT_REPAIRQTY = "repairqty";//返修数
    public static final String ENT_CHECKREWORKQTY = "checkreworkqty";//返工数
    public static final String ENT_INSPECTIONTYPE = "inspectiontype";//检验类型
    public static final String ENT_MROORDERENTRYID = "mroorderentryid";//下推任务内码

    /** 用户信息子分录 **/
    public static final String KEY_USERENTRY = "userentry"; //子分录

    /** 汇总子分录 **/
    public static final String KEY_SUMSUBENTRY = "sumsubentry"; //子分录
    /**
     * sumentry and sumsubentry are two distinct keys, so code working on the summary must choose
     * between them by text.
     */
    public static final String KEY_SUMENTRY = "sumentry"; //汇总分录

    /** 表单标识 **/
    public static final String KEY_MFTORDER = "prop_mftorder";//生产订单
    /**
     * prop_manftech has the same prop_ prefix as the bill key prop_processreportbill and
     * KEY_MFTORDER. The material keys below use a bd_ prefix instead.
     */
    public static final String KEY_MANFTECH = "prop_manftech";
    public static final String KEY_SUBENTRYENTITY1 = "subentryentity1";
    public static final String KEY_CHILDREPORTENTITY = "childreportentity"; //报工子分录
    public static final String KEY_ISUSEAUXPTY = "isuseauxpty"; //启用辅助属性
    /**
     * KEY_OPRUNIT through KEY_MATERMODEL repeat the text of the ENT_ report sub-entry keys one for
     * one, so either naming reaches the same field.
     */
    public static final String KEY_OPRUNIT = "oprunit";  // 作业单位
    public static final String KEY_REPORTTYPE = "reporttype"; // 报工类型
    public static final String KEY_REMARKS = "remarks";  // 备注
    public static final String KEY_RESOURCE = "resource"; // 报工资源
    public static final String KEY_MATERIAL = "material"; // 物料名称
    public static final String KEY_MATERTYPE = "matertype"; // 物料类型
    public static final String KEY_MATERNAME = "matername"; // 物料名称
    public static final String KEY_MATERMODEL = "matermodel"; // 规格型号
    /**
     * masterid is the only key in this block with no ENT_ or HEAD_ counterpart.
     */
    public static final String KEY_MASTERID = "masterid"; // 物料主逻辑
    public static final String KEY_BD_MATERIALINVENTORYINFO="bd_materialinventoryinfo";//物料库存信息表
    public static final String KEY_BD_MATERIAL="bd_material";//物料主档
    /**
     * enablelot and isuseauxpty are held only under KEY_ names, with no duplicate elsewhere in the
     * class.
     */
    public static final String KEY_ENABLELOT = "enablelot";//启用批次
    public static final String KEY_AUXPROPERTY = "auxproperty"; // 辅助属性
    public static final String KEY_BATCHNO = "batchno";// 批号
    public static final String KEY_QTYFIELD = "qtyfield"; // 累计合格数量
    /**
     * KEY_STAFFREPORT down to KEY_PROPORTION each repeat text already defined above under a HEAD_
     * or ENT_ name. For example, KEY_WORKWASTEQTY and ENT_WORKWASTEQTY are both workwasteqty.
     */
    public static final String KEY_STAFFREPORT = "staffreport"; // 报工人
    public static final String KEY_MANUFACTURENUN = "manufacturenun"; // 生产订单编号
    public static final String KEY_MANUFACTUREROW = "manufacturerow"; // 生产订单行号
    public static final String KEY_MANUFACTUREENTRYID = "manufactureentryid"; // 生产订单分录内码
    public static final String KEY_QUALIFYQTY = "qualifyqty"; // 合格数量
    public static final String KEY_SCRAPQTY = "scrapqty"; // 报废数量
    public static final String KEY_WORKWASTEQTY = "workwasteqty"; // 工时报废数量
    public static final String KEY_REWORKQTY = "reworkqty"; // 返工数量
    public static final String KEY_COMPLETQTY = "completqty"; // 完工数量
    public static final String KEY_PROPORTION = "proportion"; // 母子件比例

    /**
     * The _A names carry the suffix-1 text and equal HEAD_ENTRYMANUFACTURENUN1 and
     * HEAD_ENTRYMANUFACTUREROW1. The unsuffixed KEY_ENTRY_MANUFACTURENUN below has no suffix in
     * its text.
     */
    public static final String KEY_ENTRY_MANUFACTURENUN_A = "entrymanufacturenun1"; // 生产订单编号
    public static final String KEY_ENTRY_MANUFACTUREROW_A = "entrymanufacturerow1"; // 生产订单行号
    public static final String KEY_ENTRY_PRODUCTID = "productid";// 产品编码
    public static final String KEY_ENTRY_BATCHNO = "entrybatchno"; // 批号
    public static final String KEY_ENTRY_AUXPROPERTY = "entryauxproperty"; // 辅助属性
    public static final String KEY_ENTRY_MANUFACTURENUN=  "entrymanufacturenun";
    public static final String KEY_ENTRY_MANUFACTUREROW =  "entrymanufacturerow";
    public static final String KEY_ENTRY_REPORTTYPE = "entryreporttype";
    public static final String KEY_ENTRY_REMARK = "entryremark";
    public static final String KEY_ENTRY_OPRUNIT = "entryoprunit";
    public static final String KEY_ENTRY_RESOURCE = "entryresource";
    /**
     * These four use the KEY_ENTRY_ prefix, but their texts are the plain report sub-entry keys
     * mfttechnics, processseq, oprno and oprentryid, not entry-prefixed ones.
     */
    public static final String KEY_ENTRY_MFTTECHNICS = "mfttechnics";  // 工艺路线
    public static final String KEY_ENTRY_PROCESSSEQ = "processseq"; // 工序顺序
    public static final String KEY_ENTRY_OPRNO = "oprno"; // 作业编码
    public static final String KEY_ENTRY_OPRENTRYID = "oprentryid"; // 作业分录内码
    /**
     * ismilestoneprocess has no counterpart under any other prefix in this class.
     */
    public static final String KEY_ENTRY_ISMILESTONEPROCESS = "ismilestoneprocess";

    /**
     * oprentry differs from the oprentryid text of ENT_OPRENTRYID and KEY_ENTRY_OPRENTRYID, so the
     * two cannot stand in for each other.
     */
    public static final String OPRENTRY = "oprentry"; // 作业分录

}
