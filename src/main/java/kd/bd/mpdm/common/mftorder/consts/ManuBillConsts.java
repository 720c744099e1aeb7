/*
 * Holds string constants for manufacturing order bills: entity identifiers, entry keys, field
 * keys, button or operation keys and a task status code, plus two fixed arrays of field keys.
 * Nothing is computed. Each constant is a compile-time literal, so Java copies its value into the
 * classes that use it, and a changed value reaches them only once they are recompiled. ENTITYID_
 * names and some KEY_ names hold entity identifiers, and the other KEY_ names hold field or button
 * keys. OTHER_ names pair with a KEY_ constant whose value they prefix with entry, such as batchno
 * and entrybatchno. Several constants share one value, so a search by value can find more than one
 * name.
 */
package kd.bd.mpdm.common.mftorder.consts;

/**
 * Only static members and a private constructor are declared, so the class acts as a namespace,
 * and reading a constant never creates an instance. Values are case-sensitive strings, so a key
 * must match exactly: modTransmitTime matches, modtransmittime does not.
 */
public class ManuBillConsts {

	/*
	 * 单据
	 */
	public static final String ENTITYID_EMFTMANUINBILL = "im_mdc_mftmanuinbill";

	/**
	 * Paired by name with ENTITYID_EMFTMANUINBILL above. Unlike the im_mdc_ identifiers around it,
	 * its value has no prefix, the same style as sumentry and treeentryentity, which also hold
	 * entry names under an ENTITYID_ or entry constant.
	 */
	public static final String ENTITYID_EMFTMANUINBILLENTRY = "billentry";
	
	/**
	 * Shares the im_mdc_ prefix with its neighbours, and only the text after that prefix tells
	 * them apart, so a slip there yields a different identifier rather than an obvious error in
	 * this class.
	 */
	public static final String ENTITYID_MFTRETURNBILL = "im_mdc_mftreturnbill";

	/**
	 * Built as im_mdc_ plus mftproorder; the feed and return order identifiers that follow use the
	 * same shape, with feed or return in place of pro.
	 */
	public static final String ENTITYID_MFTPROORDER = "im_mdc_mftproorder";

	/**
	 * Same im_mdc_mft shape as the production order identifier above, ending in feedorder.
	 */
	public static final String ENTITYID_MFTFEEDORDER = "im_mdc_mftfeedorder";

	/**
	 * Ends in returnorder, so it differs from ENTITYID_MFTRETURNBILL (im_mdc_mftreturnbill) only
	 * in the last word.
	 */
	public static final String ENTITYID_MFTRETURNORDER = "im_mdc_mftreturnorder";

	/**
	 * The only pom_ identifier here that ends in report. The process report bill on the next
	 * constant uses the sfc_ prefix, so the two are different entities even though both names
	 * contain report.
	 */
	public static final String ENTITYID_MFTORDERREPORT = "pom_mftorderreport";
	
	/**
	 * Its entry key is ENTITYID_PROCESSREPORTBILLENTRY (sumentry), which is declared separately
	 * and not derived from this string.
	 */
	public static final String ENTITYID_PROCESSREPORTBILL = "sfc_processreportbill";
	
	/**
	 * Another sfc_ identifier; its value contains a second underscore after the prefix, so it has
	 * to be compared as one whole string.
	 */
	public static final String ENTITYID_RESOURCE_ADJUST_BILL = "sfc_reportresource_adjust";
	
	/**
	 * Differs from KEY_ENTITYID_STOCK (pom_mftstock) only by the x after the prefix, and the two
	 * strings name different entities. The same x separates KEY_ENTITYID (pom_mftorder) from
	 * ENTITYID_POM_XORDER.
	 */
	public static final String ENTITYID_POM_XSTOCK = "pom_xmftstock";
	
	/**
	 * Holds the same string as ENTITYID_XMFTORDER below and
	 * ManuBillIdentityConsts.ENTITYID_POM_XMFTORDER. Each is its own literal, so editing one value
	 * leaves the others unchanged, and equality checks between them would then stop matching.
	 */
	public static final String ENTITYID_POM_XORDER = "pom_xmftorder";
	
	/**
	 * Entry key for ENTITYID_PROCESSREPORTBILL. Despite the ENTITYID_ prefix, it holds a plain
	 * entry name, not an entity identifier.
	 */
	public static final String ENTITYID_PROCESSREPORTBILLENTRY = "sumentry";
	

	
	/**
	 * A pom_ bill identifier with no entry constant of its own in this class, unlike
	 * ENTITYID_PROCESSREPORTBILL and ENTITYID_EMFTMANUINBILL.
	 */
	public static final String ENTITYID_PROTRANSFERBILL = "pom_protransferbill";

	/**
	 * 字段
	 */
	public static final String KEY_ENTITYID = "pom_mftorder";

	/** 基本单位基本数量 */
	public static final String KEY_QTY = "qty";

	/** 单据类型 */
	public static final String KEY_BILLTYPE = "billtype";

	/** 计划数量 */
	public static final String KEY_PLANQTY = "planqty";

	/** 计划基本数量 */
	public static final String KEY_PLANBASEQTY = "planbaseqty";

	/** 单号 */
	public static final String KEY_BILLNO = "billno";

	/** 单据状态 */
	public static final String KEY_BILLSTATUS = "billstatus";

	/** 序号 */
	public static final String KEY_SEQ = "seq";

	/*
	 * 生产订单实体标识
	 */
	public static final String ENTITYID_XMFTORDER = "pom_xmftorder";

	/** 实体使用组织 */
	public static final String KEY_ORG = "org";

	/** BOM实体 */
	public static final String ENTITYID_BOM = "pdm_mftbom";

	/** 工艺路线实体 */
	public static final String ENTITYID_ROUTE = "pdm_route";

	/** 制造版本 */
	public static final String ENTITYID_MANUVERSION = "pdm_manuversion";

	/** BOM版本 */
	public static final String ENTITYID_ECNVERSION = "pdm_ecnversion";

	/** BOM标识 */
	public static final String KEY_BOM = "bomid";

	/** BOM物料 */
	public static final String KEY_BOM_MATERIAL = "material.masterid";

	/** BOM主料 */
	public static final String KEY_BOM_MATERIALID = "materialid";

	/** 选择BOM按钮标识 */
	public static final String KEY_BOM_ACTIONID = "selectBOM";

	/**
	 * KEY_ENTRY_LK further down is this same text with _lk appended, so the two must be changed
	 * together to stay matched.
	 */
	public static final String ENTITYID_ENTRY = "treeentryentity";

	/** BOM版本 */
	public static final String KEY_BOM_VERSION = "version";

	/** 单据编号 */
	public static final String KEY_NUMBER = "number";

	/** 修改关闭时间 */
	public static final String KEY_MODTIME_CLOSE_ACTIONID = "modCloseTime";

	/** 修改下达时间 */
	public static final String KEY_MODTIME_TRANSMIT_ACTIONID = "modTransmitTime";

	/** 修改记账日期 */
	public static final String KEY_MODTIME_BOOK_DATE_ACTIONID = "modBookDate";

	/** 实体字段标识 - 物料 */
	public static final String KEY_MATERIAL = "material";

	/** 配置号 */
	public static final String KEY_CONFIGUREDCODE = "configuredcode";

	/** 跟踪号 */
	public static final String KEY_TRACKNUMBER = "tracknumber";

	/** 批号 */
	public static final String KEY_BATCHNO = "batchno";

	/** 辅助属性 */
	public static final String KEY_AUXPROPERTY = "auxproperty";

	/** 入库货主 */
	public static final String KEY_INWARCONSIGNER = "inwarconsigner";

	/** 入库部门 */
	public static final String KEY_INWARDEPT = "inwardept";

	/** 仓库 */
	public static final String KEY_WAREHOUSE = "warehouse";

	/** 仓位 */
	public static final String KEY_LOCATION = "location";

	/** 入库控制策略 */
	public static final String KEY_ISCONTROLQTY = "iscontrolqty";

	/** 入库数量控制上限 */
	public static final String KEY_RCVINHIGHLIMIT = "rcvinhighlimit";

	/** 入库数量控制下限 */
	public static final String KEY_RCVINLOWLIMIT = "rcvinlowlimit";

	/** 入库控制上限 */
	public static final String KEY_INWARMAX = "inwarmax";

	/** 入库控制下限 */
	public static final String KEY_INWARMIN = "inwarmin";

	/** 最大工序 */
	public static final String KEY_OUTPUTOPERATION = "outputoperation";

	/** 最大工序顺号 */
	public static final String KEY_OUTPUTSEQ = "outputseq";

	/** 最大工序道序 */
	public static final String KEY_OUTPUTPROSEQ = "outputproseq";

	/** 合格品数量 */
	public static final String KEY_QUALIFIEDQTY = "qualifiedqty";

	/** 不合格品数量 */
	public static final String KEY_UNQUALIFIEDQTY = "unqualifiedqty";

	/** 报废数量 */
	public static final String KEY_SCRAPQTY = "scrapqty";

	/** 返修数量 */
	public static final String KEY_REPAIRQTY = "repairqty";

	/** 返工数量 */
	public static final String KEY_REWORKQTY = "reworkqty";

	/** 领料套数 */
	public static final String KEY_PICKINGPAIRS = "pickingpairs";

	/** 合格品入库数量 */
	public static final String KEY_QUAINWAQTY = "quainwaqty";

	/** 不合格品入库数量 */
	public static final String KEY_UNQUAINWAQTY = "unquainwaqty";

	/** 报废入库数量 */
	public static final String KEY_SCRINWAQTY = "scrinwaqty";

	/** 返修入库数量 */
	public static final String KEY_REPINWAQTY = "repinwaqty";

	/** 规划确认时间 */
	public static final String KEY_PLANSURETIME = "plansuretime";

	/** 下达时间 */
	public static final String KEY_TRANSMITTIME = "transmittime";

	/** 实际开工时间 */
	public static final String KEY_STARTWORKTIME = "startworktime";

	/** 实际完工时间 */
	public static final String KEY_ENDWORKTIME = "endworktime";

	/** 结案时间 */
	public static final String KEY_CLOSETIME = "closetime";

	/** 结案人 */
	public static final String KEY_CLOSER = "closer";

	/** 结案操作时间 */
	public static final String KEY_ENDCASETIME = "endcasetime";

	/** 来源单据类型 */
	public static final String KEY_SOURCEBILLTYPE = "sourcebilltype";

	/** 来源单据单号 */
	public static final String KEY_SOURCEBILLNUMBER = "sourcebillnumber";

	/** 来源单据行号 */
	public static final String KEY_SOURCEENTRYSEQ = "sourceentryseq";

	// 属性
	/** 分录属性-批号 */
	public static final String OTHER_ENTRYBATCHNO = "entrybatchno";

	/** 分录属性-辅助属性 */
	public static final String OTHER_ENTRYAUXPROPERTY = "entryauxproperty";

	/** 分录属性-成品率 */
	public static final String OTHER_ENTRYYIELDRATE = "entryyieldrate";

	/** 分录属性-预估报废数量 */
	public static final String OTHER_ENTRYESTSCRAPQTY = "entryestscrapqty";

	/** 分录属性-入库货主 */
	public static final String OTHER_ENTRYINWARCONSIGNER = "entryinwarconsigner";

	/** 分录属性-入库部门 */
	public static final String OTHER_ENTRYINWARDEPT = "entryinwardept";

	/** 分录属性-仓库 */
	public static final String OTHER_ENTRYWAREHOUSE = "entrywarehouse";

	/** 分录属性-仓位 */
	public static final String OTHER_ENTRYLOCATION = "entrylocation";
	
	/** 分录属性-生产单位 */
	public static final String OTHER_ENTRYUNIT = "entryunit";

	/** 分录属性-入库控制策略 */
	public static final String OTHER_ENTRYISCONTROLQTY = "entryiscontrolqty";

	/** 分录属性-入库数量控制上限 */
	public static final String OTHER_ENTRYRCVINHIGHLIMIT = "entryrcvinhighlimit";

	/** 分录属性-入库数量控制下限 */
	public static final String OTHER_ENTRYRCVINLOWLIMIT = "entryrcvinlowlimit";

	/** 分录属性-入库控制上限 */
	public static final String OTHER_ENTRYINWARMAX = "entryinwarmax";

	/** 分录属性-入库控制下限 */
	public static final String OTHER_ENTRYINWARMIN = "entryinwarmin";

	/** 分录属性-最大工序 */
	public static final String OTHER_ENTRYOUTPUTOPERATION = "entryoutputoperation";

	/** 分录属性-最大工序顺号 */
	public static final String OTHER_ENTRYOUTPUTSEQ = "entryoutputseq";

	/** 分录属性-最大工序道序 */
	public static final String OTHER_ENTRYOUTPUTPROSEQ = "entryoutputproseq";

	/** 生产报工明细分录-本次报工 */
	public static final String OTHER_ENTRYRPTQTY = "entryrptqty";

	/** 生产报工明细分录-累计报工 */
	public static final String OTHER_ENTRYREPORTQTY = "entryreportqty";

	/** 生产报工明细分录-本次工废 */
	public static final String OTHER_ENTRYWORKWASTEQTY = "entryworkwasteqty";

	/** 生产报工明细分录-本次材料消耗 */
	public static final String OTHER_ENTRYMTLCOSTQTY = "entrymtlcostqty";

	/** 合格品数量 */
	public static final String OTHER_ENTRYQUALIFIEDQTY = "entryqualifiedqty";

	/** 分录属性-不合格品数量 */
	public static final String OTHER_ENTRYUNQUALIFIEDQTY = "entryunqualifiedqty";

	/** 分录属性-报废数量 */
	public static final String OTHER_ENTRYSCRAPQTY = "entryscrapqty";

	/** 分录属性-返修数量 */
	public static final String OTHER_ENTRYREPAIRQTY = "entryrepairqty";

	/** 分录属性-返工数量 */
	public static final String OTHER_ENTRYREWORKQTY = "entryreworkqty";

	/** 分录属性-领料套数 */
	public static final String OTHER_ENTRYPICKINGPAIRS = "entrypickingpairs";

	/** 分录属性-已领料数量 */
	public static final String OTHER_ENTRYSTOCKQTY = "entrystockqty";

	/** 分录属性-合格品入库数量 */
	public static final String OTHER_ENTRYQUAINWAQTY = "entryquainwaqty";

	/** 分录属性-不合格品入库数量 */
	public static final String OTHER_ENTRYUNQUAINWAQTY = "entryunquainwaqty";

	/** 分录属性-报废入库数量 */
	public static final String OTHER_ENTRYSCRINWAQTY = "entryscrinwaqty";

	/** 分录属性-返修入库品数量 */
	public static final String OTHER_ENTRYREPINWAQTY = "entryrepinwaqty";

	/** 分录属性-规划确认时间 */
	public static final String OTHER_ENTRYPLANSURETIME = "entryplansuretime";

	/** 分录属性-下达时间 */
	public static final String OTHER_ENTRYTRANSMITTIME = "entrytransmittime";

	/** 分录属性-实际开工时间 */
	public static final String OTHER_ENTRYSTARTWORKTIME = "entrystartworktime";

	/** 分录属性-实际完工时间 */
	public static final String OTHER_ENTRYENDWORKTIME = "entryendworktime";

	/** 分录属性-关闭时间 */
	public static final String OTHER_ENTRYCLOSETIME = "entryclosetime";

	/** 分录属性-结案人 */
	public static final String OTHER_ENTRYCLOSER = "entrycloser";

	/** 分录属性-结案最后操作时间 */
	public static final String OTHER_ENTRYENDCASETIME = "entryendcasetime";

	/** 分录属性-完工时间 */
	public static final String OTHER_ENTRYCOMPLETTIME = "entrycompletime";

	/** 分录属性 - 来源单据类型 */
	public static final String OTHER_ENTRYSOURCEBILLTYPE = "entrysourcebilltype";

	/** 分录属性 - 来源单据单号 */
	public static final String OTHER_ENTRYSOURCEBILLNUMBER = "entrysourcebillnumber";

	/** 分录属性 - 来源单据行号 */
	public static final String OTHER_ENTRYSOURCEENTRYSEQ = "entrysourceentryseq";

	/**
	 * The name says LINE, but the value is deleteentry, which uses the entry wording of the entry
	 * keys. Comparisons must use this value, not the constant's name.
	 */
	public static final String KEY_DELETELINE = "deleteentry";

	/** 仓库实体 **/
	public static final String KEY_WAREHOUSEENTITYID = "bd_warehouse";

	/** 是否启用货位 */
	public static final String KEY_ISOPENLOCATION = "isopenlocation";

	/** 是否启用批号 */
	public static final String KEY_ENABLELOT = "enablelot";

	/**
	 * KEY_MATERIALINVINFO and KEY_BD_MATERIALMFTINFO extend the same bd_material text with
	 * inventoryinfo and mftinfo, but each is a separate literal and none is built from this one.
	 */
	public static final String KEY_MATERIALENTITYID = "bd_material";

	/**
	 * Not the same string as KEY_MATERIELINV further down, which is spelled materiel and carries
	 * no bd_ prefix.
	 */
	public static final String KEY_MATERIALINVINFO = "bd_materialinventoryinfo";
	
	/**
	 * Holds producttype; no other constant in this class shares this value.
	 */
	public static final String KEY_PRODUCTTYPE = "producttype";

	/** 是否含有辅助属性 */
	public static final String KEY_ISUSEAUXPTY = "isuseauxpty";
	
	/** 分录属性 -生产物料*/
	public static final String OTHER_ENTRYMATERIAL = "entrymaterial";

	/**
	 * 某些页面主要字段
	 */
	/**工艺路线*/
	public static final String KEY_PROCESSROUTE = "processroute";

	/**
	 * OTHER_ENTRYUNIT holds the entry form entryunit. KEY_BASEUNIT and KEY_AUXPTYUNIT are
	 * different fields, so the unit keys are not interchangeable.
	 */
	public static final String KEY_UNIT = "unit";

	/**
	 * Same value as KEY_TRANS_TRANSACTIONTYPE. Both names give the identical string, and changing
	 * only one of them would split them apart.
	 */
	public static final String KEY_TRANSACTIONTYPE = "transactiontype";

	/**
	 * Value biztype. KEY_BIZSTATUS (bizstatus) starts the same way but is a separate key.
	 */
	public static final String KEY_BIZTYPE = "biztype";

	/**
	 * Holds a module-prefixed identifier like the ENTITYID_ values despite its KEY_ prefix.
	 * KEY_MPDM_TRANSACTPRODUCT further down holds the same string.
	 */
	public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";

	/**
	 * First of the KEY_TRANS_ group; its value repeats KEY_TRANSACTIONTYPE, two constants above.
	 */
	public static final String KEY_TRANS_TRANSACTIONTYPE = "transactiontype";

	/**
	 * Value stockmaterials, plural, unlike the singular material keys elsewhere, so it must be
	 * written exactly.
	 */
	public static final String KEY_TRANS_STOCKMATERIALS = "stockmaterials";

	/**
	 * The name says suspend, but the value is shutdowncontrol, and code that reads or writes this
	 * key goes by the value.
	 */
	public static final String KEY_TRANS_SUSPEND = "shutdowncontrol";

	/** 是否内部工序标识 */
	public static final String KEY_TRANS_ISINNERPROCESS = "isinnerprocess";

	/**
	 * 生产订单按钮标识
	 */
	public static final String KEY_TRANSMIT = "transmit";

	/**
	 * Reverse of KEY_TRANSMIT. Each forward key from transmit down to audit is followed by its
	 * reverse, formed by putting un in front, for example hangup and unhangup, which gives six
	 * pairs.
	 */
	public static final String KEY_UNTRANSMIT = "untransmit";

	/**
	 * Forward key beginwork; the next constant reverses it.
	 */
	public static final String KEY_BEGINWORK = "beginwork";

	/**
	 * Reverse of beginwork, formed with the un prefix.
	 */
	public static final String KEY_UNBEGINWORK = "unbeginwork";

	/**
	 * Forward key endwork, the third forward and reverse pair.
	 */
	public static final String KEY_ENDWORK = "endwork";

	/**
	 * Reverse of endwork.
	 */
	public static final String KEY_UNENDWORK = "unendwork";

	/**
	 * Forward key hangup. Its value is unrelated to KEY_TRANS_SUSPEND, whose value is
	 * shutdowncontrol.
	 */
	public static final String KEY_HANGUP = "hangup";

	/**
	 * Reverse of hangup.
	 */
	public static final String KEY_UNHANGUP = "unhangup";

	/**
	 * Value shut, which is not the close wording used by KEY_CLOSETIME and KEY_CLOSER.
	 */
	public static final String KEY_SHUT = "shut";

	/**
	 * Reverse of shut.
	 */
	public static final String KEY_UNSHUT = "unshut";
	
	/**
	 * audit and unaudit make the last pair. KEY_SAVE and KEY_SUBMIT further down are also plain
	 * operation keys, and no un form is declared for them.
	 */
	public static final String KEY_AUDIT = "audit";

	/**
	 * Reverse of audit, closing the six pairs.
	 */
	public static final String KEY_UNAUDIT = "unaudit";

	/**
	 * 生产订单状态
	 */
	/** 计划状态 */
	public static final String KEY_PLANSTATUS = "planstatus";

	/** 执行状态 */
	public static final String KEY_TASKSTATUS = "taskstatus";
	
	/** 生产订单状态-执行状态-完工 */
	public static final String KEY_TASKSTATUS_FINISHED = "C";

	/** 配料状态 */
	public static final String KEY_KITTINGSTATUS = "kittingstatus";

	/** 领料状态 */
	public static final String KEY_PICKSTATUS = "pickstatus";

	/** 业务状态 */
	public static final String KEY_BIZSTATUS = "bizstatus";

	/** 分录 - 序号 */
	public static final String OTHER_ENTRYSEQ = "entryseq";

	/** 生产订单领料单实体ID */
	public static final String KEY_ENTITYID_STOCK = "pom_mftstock";
	
	/**生产订单工艺单实体ID*/
	public static final String KEY_ENTITYID_TECHNICS = "sfc_manftech";
	
	/** 生产订单工艺单关联生产订单条目ID*/
	public static final String TECHNICS_ORDERENTRYID = "mftentryseq";
	
	/** 是否委外工序 */
	public static final String KEY_ISPROCEDURE = "isprocedure";
	
	/** 领料单关联生产订单条目ID*/
	public static final String STOCK_ORDERENTRYID = "orderentryid";

	/** 生产部门 */
	public static final String KEY_PRODUCEDEPT = "producedept";
	
	/** 保存 */
	public static final String KEY_SAVE = "save";
	
	/** 计划开始时间 */
	public static final String KEY_PLANBEGINTIME = "planbegintime";
	
	/** 计划完工时间 */
	public static final String KEY_PLANENDTIME = "planendtime";
	
	/** 提交 */
	public static final String KEY_SUBMIT = "submit";
	
	/** 查看配料单 */
	public static final	String KEY_VIEWSTOCK = "viewstock";
	
	/** 查看工艺单 */
	public static final	String KEY_VIEWTECHNICS = "viewtechnics";
	
	/** 查看生产订单 */
	public static final	String KEY_VIEWMFTPROODER = "viewmftprooder";
	
	/** 展开BOM时间 */
	public static final String KEY_EXPENDBOMTIME = "expendbomtime";
	
	/** BOM版本生效时间*/
	public static final String KEY_BOM_EFFECTDATE = "version.effectdate";
	
	/** BOM版本失效时间*/
	public static final String KEY_BOM_INVALIDDATE = "version.invaliddate";
	
	/** BOM版本实体*/
	public static final String KEY_BOMVERSION = "bd_bomversion";
	
	/** BOM版本实体生效时间*/
	public static final String KEY_BOMVERSION_EFFECTDATE = "effectdate";
	
	/** BOM版本实体失效时间*/
	public static final String KEY_BOMVERSION_INVALIDDATE = "invaliddate";
	
	/** 分录属性-待检数量 */
	public static final String OTHER_ENTRYWAITCHECKQTY = "entrywaitcheckqty";
	
	/** 待检数量字段*/
	public static final String KEY_WAITCHECKQTY = "waitcheckqty";
	
	/**是否API刷新过领料信息*/
	public static final String KEY_ISAPISTOCK = "isapistock";
	
	/**是否新建页面引入产品时API查询了制造版本*/
	public static final String KEY_ISAPIPROCESS = "isapiprocess";
	
	/** 工艺路线替换*/
	public static final String KEY_ROUTEREPLACE = "routereplace";
	
	/** 计算物料*/
	public static final String KEY_CALMATERIAL = "calmaterial";
	
	/**  制造版本*/
	public static final String KEY_MANUVERSION = "manuversion";
	
	/** 成品率*/
	public static final String KEY_YIELDRATE = "yieldrate";
	
	/** 预估报废数量*/
	public static final String KEY_ESTSCRAPQTY = "estscrapqty";
	
	/** 报工数量*/
	public static final String KEY_RPTQTY = "rptqty";
	
	/** 累计报工数量*/
	public static final String KEY_REPORTQTY = "reportqty";
	
	/** 工废数量*/
	public static final String KEY_WORKWASTEQTY = "workwasteqty";
	
	/** 本次材料数量*/
	public static final String KEY_MTLCOSTQTY = "mtlcostqty";
	
	/** 已领料数量*/
	public static final String KEY_STOCKQTY = "stockqty";
	
	/** 完工时间*/
	public static final String KEY_COMPLETIME = "completime";
	
	/** BD_物料单生产信息*/
	public static final String KEY_BD_MATERIALMFTINFO = "bd_materialmftinfo";
	
	/** 生产事务类型*/
	public static final String KEY_MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";
	
	/** 是否次品*/
	public static final String KEY_ISFAULT = "isfault";
	
	/** 是否主产*/
	public static final String KEY_ISMAINPRODUCT = "ismainproduct";
	
	/** 是否联副产品*/
	public static final String KEY_ISJOINTPRODUCT = "isjointproduct";
	/***基本单位 **/
	public static final String KEY_BASEUNIT = "baseunit";
	//基本单位-分录属性
	public static final String OTHER_BASEUNIT = "entrybaseunit";
	/**基本数量 **/
	public static final String KEY_BASEQTY = "baseqty";
	//基本数量-分录属性
	public static final String OTHER_BASEQTY = "entrybaseqty";
	/*辅助属性单位**/
	public static final String KEY_AUXPTYUNIT = "auxptyunit";
	//辅助属性单位-分录属性
	public static final String OTHER_AUXPTYUNIT = "entryauxptyunit";
	/**辅助单位数量**/
	public static final String KEY_AUXPTYQTY = "auxptyqty";
	//辅助单位数量-分录属性
	public static final String OTHER_AUXPTYQTY = "entryauxptyqty";
	
	/* 投料页面 */
	/***生产计划表*/
	public static final String ENTITYID_MATERIALPLAN = "mpdm_materialplan";
	
	/** 内部调整类型*/
	public static final String KEY_CHANGETYPE = "changetype";
	
	/** 源单编号*/
	public static final String KEY_SRCBILLNO = "srcbillno";
	
	/** 源单主键*/
	public static final String KEY_SRCBILLID = "srcbillid";
	
	/** 源单分录主键*/
	public static final String KEY_SRCBILLENTRYID = "srcbillentryid";
	
	/** 源单分录序号*/
	public static final String KEY_SRCBILLENTRYSEQ = "srcbillentryseq";
	
	/** 生产订单变更记录表*/
	public static final String ENTITYID_CHANGELOG = "pom_xmftorderlog";
	
	/** 创建人*/
	public static final String KEY_CREATOR = "creator";
	
	/** 增加产品信息的按钮优先级条目*/
	public static final String BAR_INSETENTRY = "advconbaritemap2";
	
	/** 是否联副产*/
	public static final String KEY_BOM_ISCOPRODUCT = "iscoproduct"; 
	
	/** BOM联产品分录*/
	public static final String KEY_BOM_COPENTRY = "copentry"; 
	
	/** 分录关联表*/
	public static final String KEY_ENTRY_LK = "treeentryentity_lk";
	
	/**　BOM类型*/
	public static final String KEY_BOMTYPE = "bomtype"; 
	
	/**　BOM类型集合*/
	public static final String KEY_BOMTYPES = "bomtypes"; 
	
	/**　计划预做期*/
	public static final String KEY_PLANPREPARETIME = "planpreparetime"; 

	/** 物料主档Id */
	public static final String KEY_MATERIELMASTERID = "materielmasterid";

	/** 分录-领料分录*/
	public static final String KEY_ENTRY_STOCKENTRY = "stockentry";
	
	/** 分录-工序号*/
	public static final String KEY_ENTRY_OPRNO = "oprno";
	
	/** 分录-工序道序*/
	public static final String KEY_ENTRY_PROCESSSEQ = "processseq";
	
	/** 分录-工序工作中心*/
	public static final String KEY_ENTRY_OPRWORKCENTER = "oprworkcenter";
	
	/** 分录-工序机型*/
	public static final String KEY_ENTRY_MACHININGTYPE = "machiningtype";
	
	/**分录-供应商*/
	public static final String KEY_ENTRY_OUTSUPPLIER = "outsupplier";

	/** 工序ID */
	public static final String KEY_ENTRY_WORKPROCEDUREID = "workprocedureid";
	
	/** 供应商*/
	public static final String KEY_SUPPLIER = "supplier";
	
	/** 工序工作中心*/
	public static final String KEY_OPRWORKCENTER = "oprworkcenter";
	
	/** 工序*/
	public static final String KEY_OPROPERATION = "oproperation";
	
	/** 工序号*/
	public static final String KEY_OPRNO = "oprno";
	
	/** 机型*/
	public static final String KEY_MACHININGTYPE = "machiningtype";
	
	/** 工序顺号*/
	public static final String KEY_OPRPARENT = "oprparent";
	
	/** 是否质检*/
	public static final String KEY_ISINSPECTION = "isinspection";
	
	/** 验收数量*/
	public static final String KEY_ACCEPTQTY = "acceptqty";
	
	/** 分录属性-验收数量*/
	public static final String OTHER_ACCEPTQTY = "entryacceptqty";
	
	/** 是否控制数量*/
	public static final String KEY_ISCONREPORTQTY = "isconreportqty";
	
	/** 上限数量*/
	public static final String KEY_REPMAXQTY = "repmaxqty";
	
	/** 上限比率*/
	public static final String KEY_REPMAXRATE = "repmaxrate";
	
	/** 下限数量*/
	public static final String KEY_REPMINQTY = "repminqty";
	
	/** 下限比率*/
	public static final String KEY_REPMINRATE = "repminrate";
	
	/** 工作中心*/
	public static final String KEY_WORKCENTER = "workcenter";
	
	/** 生产订单序号*/
	public static final String KEY_MANUSEQ = "manuseq";
	
	/** BOM*/
	public static final String KEY_ECNVERSION = "ecnversion";
	
	/** 来源拆分单号*/
	public static final String KEY_SRCSPLITBILLNUMBER = "srcsplitbillnumber";
	
	/** 来源拆分行号*/
	public static final String KEY_SRCSPLITBILLSEQ = "srcsplitbillseq";

	/** 来源分录行号*/
	public static final String KEY_OMSRCSPLITBILLSEQ = "omsrcsplitbillseq";

	/** 来源拆分单编号*/
	public static final String KEY_ENTRYSRCSPLITBILLNUMBER = "entrysrcsplitbillnumber";

	/** 来源拆分分录行号*/
	public static final String KEY_ENTRYSRCSPLITBILLSEQ = "entrysrcsplitbillseq";
	
	/** 状态变更日志-拆分操作*/
	public static final String KEY_ORDERSPLIT = "ordersplit";

	/** 状态变更日志-合并操作*/
	public static final String KEY_ORDERMERGE = "ordermerge";
	
	/** 总生产订单*/
	public static final String KEY_HEADBILLNO = "headbillno";

	/**物料关联库存组织**/
	public static final String KEY_MATERIELINV = "materielinv";

	/**QUALITYORG**/
	public static final String KEY_ENTRY_QUALITYORG = "qualityorg";

	/**BEGINBOOKDATE**/
	public static final String KEY_ENTRY_BEGINBOOKDATE = "beginbookdate";

	/**CLOSEBOOKDATE**/
	public static final String KEY_ENTRY_CLOSEBOOKDATE = "closebookdate";

	/**TOTALSPLITQTY**/
	public static final String KEY_ENTRY_TOTALSPLITQTY = "totalsplitqty";

	/**TOTALSPLITBASEQTY**/
	public static final String KEY_ENTRY_TOTALSPLITBASEQTY = "totalsplitbaseqty";

	/** 拆分结果pk*/
	public static final String KEY_ENTRY_OPRENTRYID = "oprentryid";
	/** 来源订单分录pk*/
	public static final String KEY_ENTRY_SRCORDERENTRYID = "srcorderentryid";
	/**拆分方案**/
	public static final String KEY_ENTRY_PLANRANGE = "planrange";

	/**
	 * 生产订单接口存放数据使用 开始-----------------------------------
	 */

	/** ID */
	public static final String KEY_ID = "id";

	/** 是否领料申请 */
	public static final String KEY_ISREQAPPLY = "isreqapply";

	/** 排程号 */
	public static final String KEY_SCHEDULER = "scheduler";

	/** 批次 */
	public static final String KEY_LOT = "lot";

	/**
	 * 生产订单接口存放数据使用 结束------------------------------------
	 */

	/**
	 * 基本分录列表字段
	 */
	private static final String[] ENTRYFIELDS = {
			// 基本单位、基本单位数量字段
			KEY_QTY, KEY_BASEQTY,
			// 辅助属性单位数量
			KEY_AUXPTYQTY,
			// 字段 - 计划开始时间
			KEY_PLANBEGINTIME,
			// 字段 - 计划完工时间
			KEY_PLANENDTIME,
			// 入库控制方案
			KEY_ISCONTROLQTY,
			// 上限：入库数量上限
			KEY_RCVINHIGHLIMIT,
			// 下限：入库数量下限
			KEY_RCVINLOWLIMIT,
			// 入库控制上限
			KEY_INWARMAX,
			// 入库控制下限
			KEY_INWARMIN,
			// 入库部门
			KEY_INWARDEPT,
			// 实体字段标识 - 仓库
			KEY_WAREHOUSE,
			// 仓位
			KEY_LOCATION,
			// 预估报废数量
			KEY_ESTSCRAPQTY,
			// 计划预做期
			KEY_PLANPREPARETIME,
			// 是否控制数量
			KEY_ISCONREPORTQTY,
			// 上限数量
			KEY_REPMAXQTY,
			// 上限百分比
			KEY_REPMAXRATE,
			// 下限数量
			KEY_REPMINQTY,
			// 下限百分比
			KEY_REPMINRATE,
			// KEY_LOT
			KEY_LOT,
			// 批号
			KEY_BATCHNO,
			// 最大工序
			KEY_OUTPUTOPERATION,
			// 是否领料申请
			KEY_ISREQAPPLY,
			// 工作中心
			KEY_WORKCENTER,
			// 制造版本
			KEY_MANUVERSION,
			// BOM
			KEY_BOM,
			// 工艺路线
			KEY_PROCESSROUTE,
			// 展开时间
			KEY_EXPENDBOMTIME

	};

	/**
	 *获取基本单据分录标识
	 */
	public static String[] getEntryFields() {
		// Returns the private array itself, not a copy, so every caller shares one array of 29
		// keys in the declaration order above. Any element a caller overwrites stays overwritten
		// for every later call.
		return ENTRYFIELDS;
	}

	/**
	 * 其他分录在单据中建模有差异的字段--用于回写,修改发布物料时使用
	 */
	protected static final String[] OTHERFIELDS = {
				//批号
				OTHER_ENTRYBATCHNO,
				//辅助属性
				OTHER_ENTRYAUXPROPERTY,
				//成品率
				OTHER_ENTRYYIELDRATE,
				//报废数量
				KEY_SCRAPQTY};
	/**
	 * Private and empty, so the class cannot be instantiated or subclassed from outside it. This
	 * leaves the protected OTHERFIELDS reachable only from classes in the same package.
	 */
	private ManuBillConsts() {

	}
}
