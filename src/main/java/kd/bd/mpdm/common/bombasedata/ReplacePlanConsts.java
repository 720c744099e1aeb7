/*
 * Collects the string names used to read and write replacement-plan data. They cover the form
 * entities (the replace plan, its log, the BOM replacement strategy, the BOM and the material),
 * the entry collections inside them, field keys grouped by section, and the keys of a result map.
 * The sections are main material, substitute material, quantity, BOM entry and log entry. The
 * class holds only static constants, so every value is fixed once the class is built. Several keys
 * share their string with another constant, so they are equal at runtime.
 */
package kd.bd.mpdm.common.bombasedata;

/**
 * The names ending in entry (mainmaterentry, repmaterentry, qtyentry and entry) are keys of entry
 * collections inside an entity, not entity numbers with an mpdm_, pdm_ or bd_ prefix. They only
 * resolve together with the entity that owns them, and a field key from one section is looked up
 * in its own entry or header.
 */
public class ReplacePlanConsts {
    //替换方案单据名称
    public static final String ENTITY_REPLACEPLAN = "mpdm_replaceplan";
    //替代计划日志详情
    public static final String ENTITY_REPLACEPLANLOG = "mpdm_replaceplan_log";

    //BOM替代策略
    public static final String ENTITY_BOMREPCONFIG = "mpdm_bomrepconfig";
    //替代主料分录
    public static final String ENTITY_MAINMATERENTRY = "mainmaterentry";
    //替代替代料分录
    public static final String ENTITY_REPMATERENTRY = "repmaterentry";
    //替代数量分录
    public static final String ENTITY_QTYENTRY = "qtyentry";
    //bom表
    public static final String ENTITY_BOM = "pdm_mftbom";
    //物料表
    public static final String ENTITY_MATERIAL = "bd_material";
    //BOM分录
    public static final String ENTITY_BOMENTRY = "entry";
    
    /**
     * This is the two-character carriage-return plus line-feed sequence, not a single newline.
     * Text joined with it gains both characters between parts. Splitting on it does not break text
     * that uses only a bare line feed, which stays as one piece.
     */
    public static final String SPLITCHAR = "\r\n";
    
    //BOM替代策略单据的关键ID
    public static final Long BOMREPCONFIGID = 1742916443785135104L;
    
    //启用
    public static final String KEY_ENABLE = "enable";
    //状态
    public static final String KEY_STATUS = "status";
    //创建组织
    public static final String KEY_CREATEORG = "createorg";
    //ID
    public static final String KEY_ID = "id";
    //编号
    public static final String KEY_NUMBER = "number";
    
    
    
    //bom主料替代策略
    public static final String KEY_REPLACESTRA = "replacestra";
    //替代方式
    public static final String KEY_REPLACEMETHOD = "replacemethod";
    //替代优先级
    public static final String KEY_PRIORITY = "priority";
    //主料编码
    public static final String KEY_MATERIAL = "material";
    //主料版本号
    public static final String KEY_BOMVERSION = "bomversion";
    //已替代
    public static final String KEY_ISREPLACE = "isreplace";
    //主料单位
    public static final String KEY_UNIT = "unit";
    //主料用量分子
    public static final String KEY_MOLE = "mole";
    //主料用量分母
    public static final String KEY_DENO = "deno";
    //主料替换使用率
    public static final String KEY_USERATIO = "useratio";
    //主料辅助属性
    public static final String KEY_AUXPTY = "auxpty";
    //被替代次序编号
    public static final String KEY_REPPRIORITY = "reppriority";
    
    //替代料编码
    public static final String KEY_REPMATERIAL = "repmaterial";
    //替代料辅助属性
    public static final String KEY_REPAUXPTY = "repauxpty";
    //替代料版本
    public static final String KEY_REPBOMVERSION = "repbomversion";
    //设为替代料
    public static final String KEY_ISREP = "isrep";
    //替代料单位
    public static final String KEY_REPUNIT = "repunit";
    //替代料用量分子
    public static final String KEY_REPMOLE = "repmole";
    //替代料用量分母
    public static final String KEY_REPDENO = "repdeno";
    //替代料生效日期
    public static final String KEY_REPEFFECTDATE = "repeffectdate";
    //替代料失效日期
    public static final String KEY_REPINVALIDDATE = "repinvaliddate";
    //替代料替换使用率
    public static final String KEY_REPUSERATIO = "repuseratio";
    //替代料用量类型
    public static final String KEY_REPQTYTYPE = "repqtytype";
    //替代料固定损耗数量
    public static final String KEY_REPFIXSCRAP = "repfixscrap";
    //替代料损耗率
    public static final String KEY_REPSCRAPRATE = "repscraprate";
    
    //数量分录批量开始值
    public static final String KEY_QTYENTRYBATCHSTARTQTY = "qtyentrybatchstartqty";
    //数量分录批量结束值
    public static final String KEY_QTYENTRYBATCHENDQTY = "qtyentrybatchendqty";
    //数量分录按单位倍数取整
    public static final String KEY_QTYENTRYISSTEPFIX = "qtyentryisstepfix";
    //数量分录用量
    public static final String KEY_QTYENTRYQTYNUMERATOR = "qtyentryqtynumerator";
    //数量分录用量分母
    public static final String KEY_QTYENTRYQTYDENOMINATOR = "qtyentryqtydenominator";
    //数量分录固定损耗数量
    public static final String KEY_QTYENTRYFIXSCRAP = "qtyentryfixscrap";
    //数量分录损耗率
    public static final String KEY_QTYENTRYSCRAPRATE = "qtyentryscraprate";
    
    
	//bom分录，物料编码
	public static final String KEY_BOM_MATERIALID = "entrymaterialid";
	//使用版本号
	public static final String KEY_BOM_BOMBERSIONID = "entryversion";
	//BOM用量
	public static final String KEY_BOM_QTYNUMERATOR = "entryqtynumerator";
	//BOM用量分母
	public static final String KEY_BOM_QTYDENOMINATOR = "entryqtydenominator";
	//生效日期
	public static final String KEY_BOM_ENTRYVALIDDATE = "entryvaliddate";
	//失效日期
	public static final String KEY_BOM_ENTRYINVALIDDATE = "entryinvaliddate";
	//是否参与替代
	public static final String KEY_BOM_ENTRYISREPLACE = "entryisreplace";
	//替代计划
	public static final String KEY_BOM_ENTRYREPLACEPLAN = "entryreplaceplan";
	//替代组号
	public static final String KEY_BOM_ENTRYREPLACEGROUP = "entryreplacegroup";
	//制造方替代计划
	public static final String KEY_BOM_ENTRYISREPLACEPLANMM = "entryisreplaceplanmm";
	//bom分录，物料辅助属性
	public static final String KEY_BOM_ENTRYAUXPROPERTY = "entryauxproperty";
	//替代优先级
	public static final String KEY_BOM_REPPRIORITY = "reppriority";
	/**
	 * "entryid" is a different field name from the "id" of KEY_BOM_ID, so swapping these two
	 * constants reads or filters a different field.
	 */
	public static final String KEY_BOM_ENTRYID = "entryid";
	/**
	 * The value "id" is identical to KEY_ID, so the two constants are interchangeable at runtime.
	 * Because they are equal constant strings, they cannot both serve as case labels in one
	 * switch, and changing one does not change the other.
	 */
	public static final String KEY_BOM_ID = "id";
	/**
	 * The value "seq" is shared with KEY_LOG_ENTRYSEQ and with
	 * BasicsRelationConsts.ENTRYENTITY_SEQ. Each still names the field only within the entity or
	 * entry it is applied to.
	 */
	public static final String KEY_BOM_SEQ = "seq";
	/**
	 * The value "number" equals KEY_NUMBER and BasicsRelationConsts.NUMBER. Editing this constant
	 * alone leaves those others as they are, so keys that must stay in step need to be changed
	 * together.
	 */
	public static final String KEY_BOM_NUMBER = "number";
	
	
	
	
	
	
	//单据编号
	public static final String KEY_LOG_BILLNO = "billno";
	//审核状态
	public static final String KEY_LOG_BILLSTATUS = "billstatus";
	//创建人
	public static final String KEY_LOG_CREATOR = "creator";
	//创建时间
	public static final String KEY_LOG_CREATETIME = "createtime";
	//组织
	public static final String KEY_LOG_ORG = "org";
	//执行状态
	public static final String KEY_LOG_RUNSTATUS = "runstatus";
	//执行过程
	public static final String KEY_LOG_CALCULATEPRO = "calculatepro";
	//更新模式
	public static final String KEY_LOG_UPDATEMODE = "updatemode";
	
	
	
	
	//序号
	public static final String KEY_LOG_ENTRYSEQ = "seq";
	//替代计划
	public static final String KEY_LOG_REPLACEPLAN = "replaceplan";
	//更新类型
	public static final String KEY_LOG_UPDATETYPE = "updatetype";
	//更新BOMID集合
	public static final String KEY_LOG_BOMID = "bomid";
	//更新BOMENTRYID集合
	public static final String KEY_LOG_BOMENTRYID = "bomentryid";
	//更新BOM表编码集合
	public static final String KEY_LOG_BOMNUMBER = "bomnumber";
	//BOM序号
	public static final String KEY_LOG_BOMENTRYSEQ = "bomentryseq";
	//原物料
	public static final String KEY_LOG_ENTRYMATERIALID = "entrymaterialid";
	//开始时间
	public static final String KEY_LOG_BEGINDATE = "begindate";
	//结束时间
	public static final String KEY_LOG_ENDDATE = "enddate";
	//执行时长
	public static final String KEY_LOG_EXECTIMELONG = "exectimelong";
	//执行状态
	public static final String KEY_LOG_EXECSTATUS = "entryexecstatus";
	//详细日志
	public static final String KEY_LOG_DETIALLOG = "detiallog";
	//详细日志编码
	public static final String KEY_LOG_DETIALLOG_TAG = "detiallog_tag";
	//替代组号
	public static final String KEY_LOG_REPLACEGROUP = "replacegroup";
	
	
	
	
	
	/**
	 * 运行结果
	 */
	public static final String RESULT_RESULT = "result";
	/**
	 * 运行结果消息
	 */
	public static final String RESULT_MSG = "msg";
	/**
	 * 运行结果tag消息
	 */
	public static final String RESULT_MSG_TAG = "msg_tag";
	
}
