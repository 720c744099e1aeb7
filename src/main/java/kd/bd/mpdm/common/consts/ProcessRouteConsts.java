/*
 * Collects the string keys used to read and write the fields, entries, tab pages and entities of a
 * route-style document (header, basic information, sequence entries, operation entries and related
 * pages) in one place. Every member is a public static final String set to a literal, so Java
 * treats each as a constant expression and inlines its value into the classes that reference it; a
 * changed value only reaches callers that are rebuilt. There is no state and no behaviour, so
 * nothing has to be called in any order. Regions group the keys by the part of the document they
 * belong to.
 */
package kd.bd.mpdm.common.consts;

/**
 * Holds only constants and no instance data; callers use the fields through the class name.
 * Because every key is a plain string, the compiler cannot tell a wrong key from a right one, so a
 * mismatch only shows up when the data is accessed.
 */
public class ProcessRouteConsts {



    //region 头实体
    public static final String PRO_NUMBER = "number";
    public static final String PRO_NAME = "name";
    public static final String PRO_STATUS = "status";
    public static final String PRO_VERSION = "version";
    /**
     * PRO_VERSION ("version") and PRO_ROUTEVERSION ("routeversion") are separate keys. Picking one
     * where the other is meant reads a different field, and nothing here flags the swap.
     */
    public static final String PRO_ROUTEVERSION = "routeversion";
    public static final String PRO_CREATEORG = "createorg";
    public static final String PRO_PROCESSTYPE = "processtype";
    /**
     * The name ends in REPLACE but the stored key is "routereplace"; match data by the value, not
     * by the constant's name.
     */
    public static final String PRO_REPLACE = "routereplace";
    /**
     * PRO_ROUTEGROUP maps to "group", while PRO_GROUP in the next region maps to "materialgroup".
     * The names suggest the opposite pairing, so check the value before using either.
     */
    public static final String PRO_ROUTEGROUP  = "group";
    public static final String PRO_ISMAINPROCESS = "ismainprocess";
    //endregion

    //region 基本信息

    public static final String PRO_GROUP = "materialgroup";
    /**
     * Keys in the basic-information region have no numbered variants; each appears exactly once.
     */
    public static final String PRO_MATERIAL = "material";
    public static final String PRO_MATERIALNAME = "materialname";
    public static final String PRO_MODEL = "model";
    public static final String PRO_UNIT = "unit";
    public static final String PRO_AUXPROPERTY = "auxproperty";
    public static final String PRO_BOMVERSION = "bomversion";
    public static final String PRO_BOMTYPE = "bomtype";
    //endregion

    //region 工艺路线分录
    public static final String PRO_ENTRYENTITY = "entryentity";
    /**
     * PRO_SEQ and PRO_SEQ1 differ only by a trailing digit in both name and value ("processseq" vs
     * "processseq1"); each is a distinct key, and neither stands in for the other.
     */
    public static final String PRO_SEQ = "processseq";
    public static final String PRO_SEQ1 = "processseq1";
    public static final String PRO_PROCESSNAME = "processseqname";
    public static final String PRO_RELATION = "relation";
    public static final String PRO_PROTYPE = "processseqtype";
    public static final String PRO_REFERENCE = "reference";
    public static final String PRO_OUTPUT = "output";
    public static final String PRO_INPUT  = "input";
    public static final String PRO_WBS = "wbs";
    //endregion

    //region 工序分录
    public static final String PRO_PROENTRYENTITY = "processentry";
    /**
     * Most keys in this region come as a base key plus numbered copies, and the set of digits
     * differs by field. For example, "operation" has copies 1 to 5, "storagepoint" has only 1,
     * "collaborative" has only 3 and "machiningtype" has only 5. Check the exact suffix a field
     * has here before building a key from a base name and a digit.
     */
    public static final String PRO_PROENTRYENTITY1 = "processentry1";
    /**
     * Parent keys run from the unsuffixed "parent" through "parent5", matching the operation,
     * work-center, organization, workshop and control-strategy groups that follow.
     */
    public static final String PRO_PROENTRYPARENT = "parent";
    public static final String PRO_PROENTRYPARENT1 = "parent1";
    public static final String PRO_PROENTRYPARENT2 = "parent2";
    public static final String PRO_PROENTRYPARENT3 = "parent3";
    public static final String PRO_PROENTRYPARENT4 = "parent4";
    public static final String PRO_PROENTRYPARENT5 = "parent5";
    public static final String PRO_OPERATIONNO = "operationno";
    public static final String PRO_OPERATIONNO1 = "operationno1";
    public static final String PRO_OPERATIONNO2 = "operationno2";
    public static final String PRO_OPERATIONNO3 = "operationno3";
    public static final String PRO_OPERATIONNO4 = "operationno4";
    public static final String PRO_OPERATIONNO5 = "operationno5";
    public static final String PRO_OPERATION = "operation";
    public static final String PRO_OPERATION1 = "operation1";
    public static final String PRO_OPERATION2 = "operation2";
    public static final String PRO_OPERATION3 = "operation3";
    public static final String PRO_OPERATION4 = "operation4";
    public static final String PRO_OPERATION5 = "operation5";
    public static final String PRO_OPERATIONDESC = "operationdesc";
    public static final String PRO_OPERATIONDESC1 = "operationdesc1";
    public static final String PRO_OPERATIONDESC2 = "operationdesc2";
    public static final String PRO_OPERATIONDESC3 = "operationdesc3";
    public static final String PRO_OPERATIONDESC4 = "operationdesc4";
    public static final String PRO_OPERATIONDESC5 = "operationdesc5";
    public static final String PRO_STORAGEPOINT = "storagepoint";
    public static final String PRO_STORAGEPOINT1 = "storagepoint1";
    public static final String PRO_COLLABORATIVE = "collaborative";
    public static final String PRO_COLLABORATIVE3 = "collaborative3";
    public static final String PRO_BOTTLEPROCEDURE = "bottleprocedure";
    public static final String PRO_BOTTLEPROCEDURE3 = "bottleprocedure3";
    public static final String PRO_ISMILESTONEPROCESS = "ismilestoneprocess";
    public static final String PRO_ISMILESTONEPROCESS3 = "ismilestoneprocess3";
    public static final String PRO_MACHININGTYPE = "machiningtype";
    public static final String PRO_MACHININGTYPE5 = "machiningtype5";
    public static final String PRO_SETTLEMENTCOEFFICIENT = "settlementcoefficient";
    public static final String PRO_WORKCENTER = "workcenter";
    public static final String PRO_WORKCENTER1 = "workcenter1";
    public static final String PRO_WORKCENTER2 = "workcenter2";
    public static final String PRO_WORKCENTER3 = "workcenter3";
    public static final String PRO_WORKCENTER4 = "workcenter4";
    public static final String PRO_WORKCENTER5 = "workcenter5";
    public static final String PRO_PRODUCTIONORG = "productionorg";
    public static final String PRO_PRODUCTIONORG1 = "productionorg1";
    public static final String PRO_PRODUCTIONORG2 = "productionorg2";
    public static final String PRO_PRODUCTIONORG3 = "productionorg3";
    public static final String PRO_PRODUCTIONORG4 = "productionorg4";
    public static final String PRO_PRODUCTIONORG5 = "productionorg5";
    public static final String PRO_PRODUCTIONWORKSHOP = "productionworkshop";
    public static final String PRO_PRODUCTIONWORKSHOP1 = "productionworkshop1";
    public static final String PRO_PRODUCTIONWORKSHOP2 = "productionworkshop2";
    public static final String PRO_PRODUCTIONWORKSHOP3 = "productionworkshop3";
    public static final String PRO_PRODUCTIONWORKSHOP4 = "productionworkshop4";
    public static final String PRO_PRODUCTIONWORKSHOP5 = "productionworkshop5";
    public static final String PRO_OPRCTRLSTRATEGY = "oprctrlstrategy";
    public static final String PRO_OPRCTRLSTRATEGY1 = "oprctrlstrategy1";
    public static final String PRO_OPRCTRLSTRATEGY2 = "oprctrlstrategy2";
    public static final String PRO_OPRCTRLSTRATEGY3 = "oprctrlstrategy3";
    public static final String PRO_OPRCTRLSTRATEGY4 = "oprctrlstrategy4";
    public static final String PRO_OPRCTRLSTRATEGY5 = "oprctrlstrategy5";
    /**
     * The constants from here down to WORKSTATION drop the PRO_ prefix, but their values follow
     * the same base-plus-digit pattern, e.g. "processgroup" and "processgroup3". A search for the
     * PRO_ prefix alone will miss them.
     */
    public static final String PROCESSGROUP3 = "processgroup3";
    public static final String PROFESSIONA3 = "professiona3";
    public static final String PROCESSGROUP = "processgroup";
    public static final String PROFESSIONA = "professiona";
    public static final String STANDARDHOURS3 = "standardhours3";
    public static final String CUSTOMHOURS3 = "customhours3";
    public static final String STANDARDHOURS = "standardhours";
    public static final String CUSTOMHOURS = "customhours";
    public static final String WORKSTATION3 = "workstation3";
    public static final String WORKSTATION = "workstation";
    /**
     * The purchase organization, group, person and purchaser keys, and the supplier key, exist
     * only as a base key and a suffix-5 copy, the same suffix used by the machining-type key
     * above.
     */
    public static final String PRO_PURCHASEORG = "purchaseorg";
    public static final String PRO_PURCHASEORG5 = "purchaseorg5";
    public static final String PRO_PURCHASEGROUP = "purchasegroup";
    public static final String PRO_PURCHASEGROUP5 = "purchasegroup5";
    public static final String PRO_PURCHASEPERSON = "purchaseperson";
    public static final String PRO_PURCHASEPERSON5 = "purchaseperson5";
    public static final String PRO_PURCHASER = "purchaser";
    public static final String PRO_PURCHASER5 = "purchaser5";
    public static final String PRO_SUPPLIER = "supplier";
    public static final String PRO_SUPPLIER5 = "supplier5";
    public static final String PRO_REMARK = "remark";
    public static final String PRO_REMARK1 = "remark1";
    /**
     * PRO_ROW1 to PRO_ROW3 hold "row1" to "row3"; this class defines no unsuffixed "row" key.
     */
    public static final String PRO_ROW1 = "row1";
    public static final String PRO_ROW2 = "row2";
    public static final String PRO_ROW3 = "row3";
    /**
     * The ratio, quantity, unit, batch, split, work-time and overlap keys from here to the end of
     * the region each come as a pair: the base key and the key with "1" appended.
     */
    public static final String PRO_UPPERRATIO = "upperratio";
    public static final String PRO_UPPERRATIO1 = "upperratio1";
    public static final String PRO_FLOORRATIO = "floorratio";
    public static final String PRO_FLOORRATIO1 = "floorratio1";
    public static final String PRO_HEADQTY = "headqty";
    public static final String PRO_HEADQTY1 = "headqty1";
    public static final String PRO_HEADUNIT = "headunit";
    public static final String PRO_HEADUNIT1 = "headunit1";
    public static final String PRO_OPERATIONQTY = "operationqty";
    public static final String PRO_OPERATIONQTY1 = "operationqty1";
    public static final String PRO_OPERATIONUNIT = "operationunit";
    public static final String PRO_OPERATIONUNIT1 = "operationunit1";
    public static final String PRO_BASEBATCHQTY = "basebatchqty";
    public static final String PRO_BASEBATCHQTY1 = "basebatchqty1";
    public static final String PRO_ISSPLIT = "issplit";
    public static final String PRO_ISSPLIT1 = "issplit1";
    public static final String PRO_SPLITQTY = "splitqty";
    public static final String PRO_SPLITQTY1 = "splitqty1";
    public static final String PRO_MINWORKTIME = "minworktime";
    public static final String PRO_MINWORKTIME1 = "minworktime1";
    public static final String PRO_TIMEUNIT = "timeunit";
    public static final String PRO_TIMEUNIT1 = "timeunit1";
    public static final String PRO_ISPROCESSOVERLAP = "isprocessoverlap";
    public static final String PRO_ISPROCESSOVERLAP1 = "isprocessoverlap1";
    public static final String PRO_MINOVERLAPTIME = "minoverlaptime";
    public static final String PRO_MINOVERLAPTIME1 = "minoverlaptime1";
    public static final String PRO_OVERLAPTIMEUNIT = "overlaptimeunit";
    public static final String PRO_OVERLAPTIMEUNIT1 = "overlaptimeunit1";
    public static final String PRO_OVERLAPQTY = "overlapqty";
    public static final String PRO_OVERLAPQTY1 = "overlapqty1";
    public static final String PRO_OVERLAPUNIT = "overlapunit";
    public static final String PRO_OVERLAPUNIT1 = "overlapunit1";


    /**
     * These keys name further entries and values of the document: sub-entries, resources, activity
     * entries, the process stage and the base quantity. They have no numbered copies.
     */
    public static final String PRO_SUBENTRYENTITY = "subentryentity";
    public static final String PRO_RESOURCE = "resource";
    public static final String PRO_ACTENTRYENTITY = "actentryentity";
    public static final String PRO_PROCESSSTAGE = "processstage";
    public static final String PRO_BASEQTY = "baseqty";

    /**
     * These keys name tab pages rather than fields. PRO_OUTSOURCEPAGE holds "outsourcingpage",
     * which is longer than its constant name suggests.
     */
    public static final String PRO_OPERATIONPAGE = "operationpage";
    public static final String PRO_DETAILPAGE = "detailpage";
    public static final String PRO_SCHEPAGE = "schepage";
    public static final String PRO_ACTIVITYPAGE = "activitypage";
    public static final String PRO_OUTSOURCEPAGE = "outsourcingpage";

    //活动单据体
    public static final String PRO_ACTIVITY = "activity";
    /**
     * The formula keys pair the base key with suffix 1, while the tax-rate key exists only with
     * suffix 5, alongside the other suffix-5 purchasing keys.
     */
    public static final String PRO_STANDARDFORMULA = "standardformula";
    public static final String PRO_STANDARDFORMULA1 = "standardformula1";
    public static final String PRO_TAXRATE5 = "taxrate5";

    //自检
    public static final String PRO_CHECKTYPE = "checktype";
    /**
     * The check-type and first-check keys each come as a base key and a suffix-3 copy.
     */
    public static final String PRO_CHECKTYPE3 = "checktype3";
    public static final String PRO_FIRSTCHECK = "firstcheck";
    public static final String PRO_FIRSTCHECK3 = "firstcheck3";
    //分页单据体
    public static final String PRO_PAGEENTITY = "pageentity";
    /**
     * The page sequence has three keys: the base key, "pageseq3" and "pageseq1".
     */
    public static final String PRO_PAGESEQ = "pageseq";
    public static final String PRO_PAGESEQ3 = "pageseq3";
    public static final String PRO_PAGESEQ1 = "pageseq1";
    public static final String PRO_VERSIONID3 = "versionid3";
    public static final String PRO_VERSIONID1 = "versionid";
    /**
     * PRO_PAGESUMHOURS and PRO_PAGEPARENT have no numbered copies.
     */
    public static final String PRO_PAGESUMHOURS = "pagesumhours";
    public static final String PRO_PAGEPARENT = "pageparent";

    //工票卡分录
    public static final String PRO_WORKCARDNO = "workcardno";

    //组织集合
    public static final String PRO_VORG = "vorg";
    /**
     * Together with PRO_VORG, these keys name organization sets. The extra "v" in "vcreateorg"
     * keeps this key apart from the header's "createorg".
     */
    public static final String PRO_VCREATEORG = "vcreateorg";


    //拍照
    public final static String VIEWPHOTO = "viewphoto";
    /**
     * Unlike the field keys, this value carries the "mpdm_" prefix that the entity identifiers
     * below also use.
     */
    public final static String MPDM_PHOTOSELECT = "mpdm_photoselect";
    public final static String ANALYSIS = "analysis";

    //endregion


    public final static String DATA_ENTITY = "mpdm_mrocardroute";
    /**
     * The value is DATA_ENTITY's identifier with "_h" appended. Nothing ties the two together in
     * code, so a change to one has to be mirrored in the other by hand.
     */
    public final static String FASTPHOTO_ENTITY = "mpdm_mrocardroute_h";
    /**
     * ENTITY_ECOROUTE and ENTITY_ROUTE use the "pdm_" prefix, while DATA_ENTITY and
     * FASTPHOTO_ENTITY use "mpdm_"; a prefix cannot be assumed from the word "route".
     */
    public final static String ENTITY_ECOROUTE = "pdm_ecoroute";

    /**
     * The padding before the value is only whitespace and does not change the key "pdm_route".
     */
    public final static String  ENTITY_ROUTE                = "pdm_route";
    /** 产品变更单*/
    public final static String ENTITY_PDM_BOM_ECO = "pdm_bom_eco";

    /**
     * The valid-date, invalid-date and change-number keys each come as a base key and a suffix-3
     * copy, like the check keys above.
     */
    public static final String PRO_ENTRYVALIDDATE = "entryvaliddate";
    public static final String PRO_ENTRYVALIDDATE3 = "entryvaliddate3";
    public static final String PRO_ENTRYINVALIDDATE = "entryinvaliddate";
    public static final String PRO_ENTRYINVALIDDATE3 = "entryinvaliddate3";
    public static final String PRO_ENTRYECNNO = "entryecnno";
    public static final String PRO_ENTRYECNNO3 = "entryecnno3";

    private void ProcessRouteConsts(){

    }

}
