/*
 * Static helpers that build and recalculate component lists (stock bills with a stockentry
 * collection) for manufacturing and outsourcing orders. The quantity rules are in
 * calculateStandQty and calculateDemadQty. Form handlers such as change4qtyRes push an edited
 * ratio, numerator, denominator or scrap value through those rules, then refresh the row's limit,
 * issued, sendable, used and in-process quantities. Batch generation hands order lists to
 * CreateStockUtils and OrderOpUtils; updateStock4ManuChangeBillChange rewrites an existing stock
 * from a changed order entry; getPromaterResult turns process-material allocations and BOM entries
 * into Promater rows. Three per-thread maps cache purchase-order quantities, loaded BOMs,
 * allocations and routes, and demand dates, and keep their entries until removeQueryThreadLocal
 * runs on the same thread.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.entity.Promater;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.helper.GetEntityNameHelper;
import kd.bd.mpdm.common.mftorder.helper.MaterialHelper;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProMaterdtbQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Holds no instance state. The only shared data are the static ThreadLocal maps, so cached lookups
 * are visible only to calls made on the same thread.
 */
public class MPDMMftGenStocksUtils {
    /**
     * Divisor that turns percentage fields into fractions before they enter formulas. For example,
     * a useratio of 80 becomes 0.8000 and an issinhighlimit of 10 becomes 0.1000, each divided to
     * four places with rounding mode 4 (half-up).
     */
    public static BigDecimal ONEHUNDRED = new BigDecimal("100");
    /**
     * Per-thread map from an order entry id, as a string, to a map holding invbaseqty, baseqty and
     * returnbaseqty. It is filled lazily by getOmOrderQtyMap.
     */
    private static final ThreadLocal<Map<String, Map<String, Object>>> omOrderQtyThreadLocal = new ThreadLocal<>();

    /**
     * Field keys read from BOM entries and order entries when quantities, replacement numbers and
     * validity dates are copied.
     */
    private static final String BOMREPLACENONAME = "bomreplacenoname";
    private static final String TRANSACTIONTYPEID = "transactiontypeid";
    private static final String ENTRYUNIT2 = "entryunit";
    private static final String ENTRYMATERIAL = "entrymaterial";
    private static final String ENTRYINVALIDDATE2 = "entryinvaliddate";
    private static final String REPLACENO = "replaceno";
    private static final String ENTRYVALIDDATE2 = "entryvaliddate";
    private static final String ENTRYQTYTYPE = "entryqtytype";
    private static final String PRECISION2 = "precision";
    private static final String ISCONSIDERLOSS2 = "isconsiderloss";
    private static final String ENTRYQTYNUMERATOR = "entryqtynumerator";
    private static final String ENTRYQTYDENOMINATOR = "entryqtydenominator";
    private static final String ENTRY = "entry";
    /**
     * Public keys of stock entry fields that drive replacement grouping in updateRepPid and
     * updateRepList and the edit locks in setUseratioEnable and setMaterialEnable.
     */
    public static final String KEY_ENTRY_REPLACEPLAN = "replaceplan";
    public static final String KEY_ENTRY_PRIORITY = "priority";
    public static final String KEY_ENTRY_ISMAINREPLAC = "ismainreplace";

    /**
     * Returns the organisations that OrgUnitServiceHelper.getFromOrgs reports for orgId under the
     * fixed arguments shown. Duplicates are dropped while the service's order is kept. A null
     * orgId or a null or empty service result gives an empty list rather than null.
     */
    public static List<Object> getOwners(Long orgId) {
        ArrayList<Object> array = new ArrayList<>();
        if (orgId == null) {
            return array;
        }
        List<Long> ownerOrgs = OrgUnitServiceHelper.getFromOrgs("05", orgId, "10", false);
        if (ownerOrgs != null && !ownerOrgs.isEmpty()) {
            for (int i = 0; i < ownerOrgs.size(); i++) {
                Long ownerOrgId = ownerOrgs.get(i);
                if (!array.contains(ownerOrgId)) {
                    array.add(ownerOrgs.get(i));
                }
            }
        }
        return array;
    }

    /**
     * Walks treeentryentity and compares each entry's primary key as a string, so a numeric id
     * must be passed through toString to match. The first match wins, and null is returned when
     * nothing matches.
     */
    public static DynamicObject getManuEntryByEntryID(DynamicObject manuorder, String entryid) {
        DynamicObjectCollection orderentrys = manuorder.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject orderentry : orderentrys) {
            if (StringUtils.equals(orderentry.getPkValue().toString(), entryid)) {
                return orderentry;
            }
        }
        return null;
    }

    /**
     * Builds the comma-separated field list used to load manufacturing orders with their tree
     * entries. getManufactureOrderByIds splits it on commas into a HashSet, so the repeated
     * planbegintime and planendtime items collapse to one each.
     */
    public static StringBuilder manufactureSelectProperties() {
        StringBuilder selectPro = new StringBuilder();
        selectPro.append("id,billno,org,org.fisinventory,transactiontype,biztype,billdate,billstatus,treeentryentity,treeentryentity.seq,treeentryentity.material,");
        selectPro.append("treeentryentity.baseunit,treeentryentity.producedept,treeentryentity.unit,treeentryentity.qty,treeentryentity.planbegintime,");
        selectPro.append("treeentryentity.planendtime,treeentryentity.bomid,treeentryentity.bomid.version,treeentryentity.replaceno,treeentryentity.processroute,");
        selectPro.append("treeentryentity.producttype,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pickstatus,treeentryentity.auxproperty,treeentryentity.expendbomtime,");
        selectPro.append("treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.routeversion");
        return selectPro;
    }

    /**
     * Maps issue-mode codes to the letters A, B or C. Any other value, including null or a
     * non-String object, returns an empty string, because equals needs a String with the exact
     * text.
     */
    public static String getIssuemode(Object ismode) {
        String issuemode = "";
        if ("11010".equals(ismode)) {
            issuemode = "A";
        } else if ("11050".equals(ismode)) {
            issuemode = "B";
        } else if ("11040".equals(ismode)) {
            issuemode = "C";
        }
        return issuemode;
    }

    /**
     * Standard quantity in the unit's precision and rounding. Types A and C scale with the order:
     * 10 order units, useratio 0.5, numerator 3 and denominator 2 give 10 × 0.5 × 3 / 2 = 7.5.
     * Type B ignores orderQty, so the same ratio and fraction give 0.75. Any other type returns
     * zero. A zero denominator throws KDBizException before any arithmetic.
     */
    public static BigDecimal calculateStandQty(DynamicObject unit, String qtyType, BigDecimal useratio, BigDecimal orderQty, BigDecimal qtynumerator, BigDecimal qtydenominator) {
        BigDecimal standQty = BigDecimal.ZERO;
        if (qtydenominator.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(new ErrorCode("stock", ResManager.loadKDString("分母不能为零。", "MPDMMftGenStocksUtils_15", "bd-mpdm-common", new Object[0])), new Object[0]);
        }
        if (StringUtils.equals(qtyType, "A") || StringUtils.equals(qtyType, "C")) {
            // The multiplications are exact, and rounding to the unit's precision happens only in
            // the final divide.
            standQty = orderQty.multiply(useratio).multiply(qtynumerator).divide(qtydenominator, getPrecision(unit), getRoundType(unit));
        } else if (StringUtils.equals(qtyType, "B")) {
            standQty = useratio.multiply(qtynumerator).divide(qtydenominator, getPrecision(unit), getRoundType(unit));
        }
        return standQty;
    }

    /**
     * Defaults to two decimal places when there is no unit or the unit has no precision value.
     */
    public static int getPrecision(DynamicObject entryunit) {
        if (entryunit == null) {
            return 2;
        }
        return entryunit.get("precision") == null ? 2 : entryunit.getInt("precision");
    }

    /**
     * Demand quantity from the standard quantity, using the unit's precision and rounding.
     * scraprate is treated as a fraction. With standqty 9, scraprate 0.1 and fixscrap 1, formula A
     * gives 9 / 0.9 + 1 = 11 and formula B gives 9 × 1.1 + 1 = 10.9. Without loss, or with another
     * formula, demand equals standqty.
     */
    public static BigDecimal calculateDemadQty(DynamicObject unit, boolean isconsiderloss, BigDecimal standqty, BigDecimal scraprate, BigDecimal fixscrap,
        String wastagerateformula) {
        BigDecimal demandQty;
        if (isconsiderloss) {
            // A scraprate of exactly 1 under formula A skips the division and falls to the plain
            // standqty branch instead of dividing by zero.
            if ("A".equals(wastagerateformula) && scraprate.compareTo(BigDecimal.ONE) != 0) { // A:投料-损耗率
                demandQty = standqty.divide(BigDecimal.ONE.subtract(scraprate), getPrecision(unit), getRoundType(unit)).add(fixscrap);
            } else if ("B".equals(wastagerateformula)) { // B:投料*(1+损耗率)
                demandQty = standqty.multiply(BigDecimal.ONE.add(scraprate)).add(fixscrap);
            } else {
                demandQty = standqty;
            }
        } else {
            demandQty = standqty;
        }
        // A zero standard quantity forces zero demand, so fixscrap alone never creates demand.
        if (standqty.compareTo(BigDecimal.ZERO) == 0) {
            demandQty = BigDecimal.ZERO;
        }
        // The scale is applied again because formula B and the plain branches have not yet been
        // rounded to the unit's precision.
        demandQty = demandQty.setScale(getPrecision(unit), getRoundType(unit));
        return demandQty;
    }

    /**
     * Sendable quantity = upper limit (extraratioqty) + rejected − issued − fed − scrapped, with
     * null fields counted as zero. Example: 110 + 5 − 60 − 10 − 0 = 45. A negative result is
     * clamped to zero. A null entry returns null, so callers that write the value store null.
     */
    public static Object aculCanSendQty(DynamicObject stockEntry) {
        if (stockEntry != null) {
            BigDecimal demand = stockEntry.getBigDecimal("extraratioqty");
            BigDecimal actissue = stockEntry.getBigDecimal("actissueqty");
            BigDecimal rejecte = stockEntry.getBigDecimal("rejectedqty");
            BigDecimal feeding = stockEntry.getBigDecimal("feedingqty");
            BigDecimal scrap = stockEntry.getBigDecimal("scrapqty");
            BigDecimal cansend = BigDecimal.ZERO;
            cansend = cansend.add(demand == null ? BigDecimal.ZERO : demand);
            cansend = cansend.add(rejecte == null ? BigDecimal.ZERO : rejecte);
            cansend = cansend.subtract(actissue == null ? BigDecimal.ZERO : actissue);
            cansend = cansend.subtract(feeding == null ? BigDecimal.ZERO : feeding);
            cansend = cansend.subtract(scrap == null ? BigDecimal.ZERO : scrap);
            if (cansend.compareTo(BigDecimal.ZERO) < 0) {
                cansend = BigDecimal.ZERO;
            }
            return cansend;
        }
        return null;
    }

    /**
     * Same arithmetic as the sendable quantity but starts from demandqty and is not clamped.
     * Demand 100 against 120 issued gives −20, which shows an over-issue. A null entry returns
     * null.
     */
    public static Object aculUnSendQty(DynamicObject stockEntry) {
        if (stockEntry != null) {
            BigDecimal demand = stockEntry.getBigDecimal("demandqty");
            BigDecimal actissue = stockEntry.getBigDecimal("actissueqty");
            BigDecimal rejecte = stockEntry.getBigDecimal("rejectedqty");
            BigDecimal feeding = stockEntry.getBigDecimal("feedingqty");
            BigDecimal scrap = stockEntry.getBigDecimal("scrapqty");
            BigDecimal cansend = BigDecimal.ZERO;
            cansend = cansend.add(demand == null ? BigDecimal.ZERO : demand);
            cansend = cansend.add(rejecte == null ? BigDecimal.ZERO : rejecte);
            cansend = cansend.subtract(actissue == null ? BigDecimal.ZERO : actissue);
            cansend = cansend.subtract(feeding == null ? BigDecimal.ZERO : feeding);
            cansend = cansend.subtract(scrap == null ? BigDecimal.ZERO : scrap);
            return cansend;
        }
        return null;
    }

    /**
     * 部分领料时，根据交易类型的扣减方式计算已使用量
     * 
     * @param stockEntry
     * @param orderEntryId
     * @return
     */
    public static BigDecimal aculOMUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactiontype) {
        // An entry that allows negative stock counts no use here, and the transaction type is not
        // consulted. Only deduction mode A computes a value; every other mode gives zero.
        if (stockEntry.getBoolean("iscannegative")) {
            return BigDecimal.ZERO;
        }
        String deduction = transactiontype.getString("deduction"); // A:部分领料时；其它值返回零
        if ("A".equals(deduction)) { // 部分领料时
            return aculOMUseQtyA(stockEntry, orderEntryId);
        }

        return BigDecimal.ZERO;
    }

    /**
     * 部分领料时，按入库量计算已使用量
     * 
     * @param stockEntry
     * @param orderEntryId
     * @return
     */
    private static BigDecimal aculOMUseQtyA(DynamicObject stockEntry, Object orderEntryId) {
        // Purchase-order quantities are read from the per-thread cache. An order entry with no
        // purchase rows yields an empty map and zero use.
        Map<String, Object> orderMap = getOmOrderQtyMap(orderEntryId);
        if (orderMap.isEmpty()) {
            return BigDecimal.ZERO;
        }

        BigDecimal orderBaseQty = BigDecimal.ONE;
        BigDecimal stockqty = BigDecimal.ZERO;
        // The starting values above are replaced here, so the cached map must contain both keys
        // with non-null values.
        stockqty = (BigDecimal)orderMap.get("invbaseqty"); // 已入库累计量
        orderBaseQty = (BigDecimal)orderMap.get("baseqty"); // 采购基本数量

        String qtytype = stockEntry.getString("qtytype");
        // A/C:使用量=入库量*需求量/采购数量
        // B:全部入库后使用量=需求量，否则为零
        BigDecimal useQty = BigDecimal.ZERO;
        // A zero purchase quantity is treated as one so the proportional divide below cannot fail.
        if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
            orderBaseQty = BigDecimal.ONE;
        }
        // Proportional use: 40 received of 100 ordered with a demand of 250 gives 40 × 250 / 100 =
        // 100, kept to 8 places half-up. Type B stays zero until received reaches ordered, then
        // jumps to the full demand.
        if ("A".equals(qtytype) || "C".equals(qtytype)) {
            BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
            useQty = stockqty.multiply(demandBaseQty).divide(orderBaseQty, 8, 4);
        }
        if ("B".equals(qtytype)) {
            if (stockqty.compareTo(orderBaseQty) >= 0) {
                useQty = stockEntry.getBigDecimal("demandqty");
            } else {
                useQty = BigDecimal.ZERO;
            }
        }
        return useQty;
    }

    /**
     * Issued quantity as stored, except that rows allowing negative stock report their demand as
     * issued. A null entry returns null.
     */
    public static Object aculActissueQty(DynamicObject stockEntry) {
        if (stockEntry != null) {
            BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
            if (stockEntry.getBoolean("iscannegative")) { // 允许负库存时，已领数量=需求量
                actissueQty = stockEntry.getBigDecimal("demandqty");
            }
            return actissueQty;
        }
        return null;
    }

    /**
     * In-process quantity = issued + fed − rejected − used. For example, 100 + 0 − 5 − 60 = 35.
     * None of the four fields is null-guarded, so each must be populated or the arithmetic throws
     * NullPointerException.
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
        BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");
        BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");
        BigDecimal useQty = stockEntry.getBigDecimal("useqty");
        return actissueQty.add(feedingQty).subtract(rejectedQty).subtract(useQty);
    }

    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactiontype, String orderName) {
        // The calculation lives in StockCulUtils; orderName tells it which order entity the entry
        // id belongs to.
        return StockCulUtils.culUseQty(stockEntry, orderEntryId, transactiontype, orderName);
    }

    /**
     * Standard quantity for one form row. The field named by field takes its value from mm, and
     * every other input is read from the row. mm replaces only qtynumerator or qtydenominator; for
     * useratio the ratio is still read from the model.
     */
    public static BigDecimal getStandQty(DynamicObject unit, BigDecimal mm, String field, IDataModel model, int currentRow) {
        String qtyType = (String)model.getValue("qtytype", currentRow);
        BigDecimal useratio = ((BigDecimal)model.getValue("useratio", currentRow)).divide(ONEHUNDRED, 4, 4);
        BigDecimal orderQty;
        // Stock-change bills carry the product quantity per row (productbaseqty), while other
        // stock bills use the header baseqty.
        if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
            orderQty = (BigDecimal)model.getValue("productbaseqty", currentRow);
        } else {
            orderQty = (BigDecimal)model.getValue("baseqty");
        }
        BigDecimal qtynumerator;
        BigDecimal qtydenominator;
        if (StringUtils.equals("qtynumerator", field)) {
            qtynumerator = mm;
            qtydenominator = (BigDecimal)model.getValue("qtydenominator", currentRow);
        } else if (StringUtils.equals("qtydenominator", field)) {
            qtynumerator = (BigDecimal)model.getValue("qtynumerator", currentRow);
            qtydenominator = mm;
        } else {
            qtynumerator = (BigDecimal)model.getValue("qtynumerator", currentRow);
            qtydenominator = (BigDecimal)model.getValue("qtydenominator", currentRow);
        }

        return calculateStandQty(unit, qtyType, useratio, orderQty, qtynumerator, qtydenominator);
    }

    /**
     * Demand quantity for one form row, with mm standing in for fixscrap or scraprate when field
     * names one of them. The loss flag comes from the header transaction type, which must be set
     * on stock-change bills because only non-stock-change bills are checked for null.
     */
    public static BigDecimal getDemandQty(BigDecimal standqty, DynamicObject unit, BigDecimal mm, String field, IDataModel model, int currentRow) {
        String wastagerateformula = (String)model.getValue("wastagerateformula", currentRow);
        BigDecimal fixscrap;
        BigDecimal scraprate;
        if (StringUtils.equals("fixscrap", field)) {
            fixscrap = mm;
            scraprate = (BigDecimal)model.getValue("scraprate", currentRow);
        } else if (StringUtils.equals("scraprate", field)) {
            scraprate = mm;
            fixscrap = (BigDecimal)model.getValue("fixscrap", currentRow);
        } else {
            fixscrap = (BigDecimal)model.getValue("fixscrap", currentRow);
            scraprate = (BigDecimal)model.getValue("scraprate", currentRow);
        }
        DynamicObject transactiontype = (DynamicObject)model.getValue(TRANSACTIONTYPEID);
        if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
            String stockbillid = (String)model.getValue("stockno", currentRow);
            // On a stock-change row with no stock number, a non-zero numerator is reset to zero
            // and zero demand is returned without running the formula.
            if (StringUtils.isEmpty(stockbillid)) {
                BigDecimal qtynumerator = (BigDecimal)model.getValue("qtynumerator", currentRow);
                if (qtynumerator.compareTo(BigDecimal.ZERO) != 0) {
                    model.setValue("qtynumerator", BigDecimal.ZERO, currentRow);
                    return BigDecimal.ZERO;
                }
            }

        } else {
            if (transactiontype == null) {
                return BigDecimal.ZERO;
            }
        }
        boolean isconsiderloss = transactiontype.getBoolean(ISCONSIDERLOSS2);
        return calculateDemadQty(unit, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);
    }

    /**
     * Form-side recalculation when a quantity driver changes on row changeIndex. Ratio, numerator
     * and denominator edits recompute standard and then demand quantity. Scrap and formula edits
     * recompute only demand from the stored standard quantity. Every path then refreshes the limit
     * quantities, issued, sendable, unissued, used and in-process quantities. A missing unit or
     * quantity type clears the edited value and shows a tip instead.
     */
    public static void change4qtyRes(String field, BigDecimal newDecimal, IDataModel model, int changeIndex, int currentSelectIndex, IFormView view) {
        // 根据用量比例/分子/分母/损耗率/固定损耗=变更-需求数量-分摊-用量-在制/需求数量=变更-缺料超领-超领限制
        DynamicObject unit = (DynamicObject)model.getValue("materialunitid", changeIndex);
        if (unit == null) {
            view.showTipNotification(ResManager.loadKDString("分录基本单位为空。", "MPDMMftGenStocksUtils_0", "bd-mpdm-common", new Object[0]));
            model.setValue(field, null, changeIndex);
            return;
        }
        String qtyType = (String)model.getValue("qtytype", changeIndex);
        if (StringUtils.isEmpty(qtyType)) {
            view.showTipNotification(ResManager.loadKDString("请填写用量类型。", "MPDMMftGenStocksUtils_1", "bd-mpdm-common", new Object[0]));
            model.setValue(field, null, changeIndex);
            return;
        }
        if (StringUtils.equals(field, "useratio")) {
            // Demand is recomputed from the fresh standard quantity with no override, so
            // getDemandQty reads scrap values from the row.
            BigDecimal standQty = getStandQty(unit, newDecimal, "useratio", model, changeIndex);
            model.setValue("standqty", standQty, changeIndex);
            model.setValue("demandqty", getDemandQty(standQty, unit, null, null, model, changeIndex), changeIndex);
        } else if (StringUtils.equals(field, "qtynumerator")) {
            BigDecimal standQty = getStandQty(unit, newDecimal, "qtynumerator", model, changeIndex);
            model.setValue("standqty", standQty, changeIndex);
            model.setValue("demandqty", getDemandQty(standQty, unit, null, null, model, changeIndex), changeIndex);
        } else if (StringUtils.equals(field, "qtydenominator")) {
            BigDecimal standQty = getStandQty(unit, newDecimal, "qtydenominator", model, changeIndex);
            model.setValue("standqty", standQty, changeIndex);
            model.setValue("demandqty", getDemandQty(standQty, unit, null, null, model, changeIndex), changeIndex);
        } else if (StringUtils.equals(field, "fixscrap")) {
            // A scrap edit leaves the standard quantity alone and reuses the stored value.
            BigDecimal standqty = (BigDecimal)model.getValue("standqty", changeIndex);
            BigDecimal demandQty = getDemandQty(standqty, unit, newDecimal, "fixscrap", model, changeIndex);
            model.setValue("demandqty", demandQty, changeIndex);
        } else if (StringUtils.equals(field, "scraprate")) {
            BigDecimal standqty = (BigDecimal)model.getValue("standqty", changeIndex);
            BigDecimal demandQty = getDemandQty(standqty, unit, newDecimal, "scraprate", model, changeIndex);
            model.setValue("demandqty", demandQty, changeIndex);
        } else if (StringUtils.equals(field, "wastagerateformula")) {
            BigDecimal standqty = (BigDecimal)model.getValue("standqty", changeIndex);
            BigDecimal demandQty = getDemandQty(standqty, unit, null, null, model, changeIndex);
            model.setValue("demandqty", demandQty, changeIndex);
        }

        // 缺料超领限制量
        boolean isShow = false;
        // The flat header copies (the ...field controls) mirror only the row that is currently
        // selected, so they are updated only when the edited row is that row.
        if (changeIndex == currentSelectIndex) {
            isShow = true;
        }
        // These run after demandqty has been written because both read it back from the row. The
        // sendable calculation comes after calHighQty so the row's extraratioqty is the fresh
        // value it reads.
        calHighQty(changeIndex, model, view, isShow);
        calLowQty(changeIndex, model, view, isShow);

        changeActissueQty(changeIndex, model, isShow);

        // 可领料数量
        aculCanSendQty(changeIndex, model, isShow);

        // 计算值变更-已使用量-期际在制品数量
        DynamicObject stockEntry = model.getEntryRowEntity("stockentry", changeIndex);
        if (stockEntry == null) {
            return;
        }
        // Stock-change bills point to their order entry per row, while ordinary stock bills hold
        // it on the header. Each kind resolves its order entity name through EntityNameUtils with
        // different arguments.
        String ordername = "";
        String modelName = model.getDataEntityType().getName();
        DynamicObject orderEntry;
        if (EntityNameUtils.getAllStockChangeName().contains(modelName)) {
            orderEntry = (DynamicObject)model.getValue("entryorderentryid", changeIndex);
            ordername = EntityNameUtils.getEntityName(3, 0, modelName);
        } else {
            orderEntry = (DynamicObject)model.getValue("orderentryid");
            ordername = EntityNameUtils.getEntityName(1, 0, modelName);
        }
        if (orderEntry == null) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject)model.getValue(TRANSACTIONTYPEID);

        model.setValue("unissueqty", aculUnSendQty(stockEntry), changeIndex);

        // Used quantity must be written to the entry before the in-process quantity is computed,
        // because aculWIPQty reads useqty from the same entry.
        stockEntry.set("useqty", aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, ordername));
        model.setValue("useqty", stockEntry.get("useqty"), changeIndex);

        stockEntry.set("wipqty", aculWIPQty(stockEntry));
        model.setValue("wipqty", stockEntry.get("wipqty"), changeIndex);

        // 赋值至平铺
        if (isShow) {
            // These header copies are written without a row index, matching the single flat
            // controls that show the selected row.
            model.setValue("standqtyfield_qty", model.getValue("standqty"));
            model.setValue("demandqtyfield", model.getValue("demandqty"));
            model.setValue("useqtyfield", stockEntry.get("useqty"));
            model.setValue("wipqtyfield", stockEntry.get("wipqty"));
        }
    }

    /**
     * Upper issue limit = demand × (1 + percent / 100). A demand of 200 at 10% gives 220. The row
     * value is always written when a material is present; the flat field only when isShow. With no
     * material a tip is shown and nothing changes.
     */
    public static void calHighQty(int index, IDataModel model, IFormView view, boolean isShow) {
        // 由最高限额百分比得到最高限额量
        BigDecimal demandQty = (BigDecimal)model.getValue("demandqty", index);
        BigDecimal highlimit = (BigDecimal)model.getValue("issinhighlimit", index);

        // 判断组件填写
        DynamicObject mtfmaterial = (DynamicObject)model.getValue("materialid", index);
        if (mtfmaterial == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入组件。", "MPDMMftGenStocksUtils_2", "bd-mpdm-common", new Object[0]));
            return;
        }
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(ONEHUNDRED, 4, 4)));
        if (isShow) {
            model.setValue("extraratioqtyfield", extraratioqty);
        }
        model.setValue("extraratioqty", extraratioqty, index);
    }

    /**
     * Reverse of calHighQty, driven by the flat fields. A typed limit of 230 on demand 200 gives
     * (230 / 200 − 1) × 100 = 15.00%. A limit below demand resets the percent to 0 and the limit
     * to the demand. Zero demand shows a tip and leaves values unchanged.
     */
    public static void calHighLimit(int index, IDataModel model, IFormView view) {
        // 由最高限额量得到最高限额百分比
        BigDecimal demandQty = (BigDecimal)model.getValue("demandqty");
        BigDecimal highQty = (BigDecimal)model.getValue("extraratioqtyfield");

        if (highQty.compareTo(demandQty) < 0) {
            model.setValue("issinhighlimitfield", BigDecimal.ZERO);
            model.setValue("issinhighlimit", BigDecimal.ZERO, index);
            model.setValue("extraratioqtyfield", demandQty);
            model.setValue("extraratioqty", demandQty, index);
            return;
        }
        if (demandQty.compareTo(BigDecimal.ZERO) == 0) {
            view.showTipNotification(ResManager.loadKDString("需求数量不能为零。", "MPDMMftGenStocksUtils_3", "bd-mpdm-common", new Object[0]));
            return;
        }

        BigDecimal extraratioqty = (highQty.divide(demandQty, 4, 4).subtract(BigDecimal.ONE)).multiply(ONEHUNDRED);
        model.setValue("issinhighlimitfield", extraratioqty);
        model.setValue("issinhighlimit", extraratioqty, index);
    }

    /**
     * Lower issue limit = demand × (1 − percent / 100), so a demand of 200 at 5% gives 190. The
     * row value is written first, and the flat field only for the selected row. A missing material
     * stops with a tip.
     */
    public static void calLowQty(int index, IDataModel model, IFormView view, boolean isShow) {
        // 由最低限额百分比得到最低限额量
        BigDecimal demandQty = (BigDecimal)model.getValue("demandqty", index);
        BigDecimal highlimit = (BigDecimal)model.getValue("issinlowlimit", index);

        // 判断组件填写
        DynamicObject mtfmaterial = (DynamicObject)model.getValue("materialid", index);
        if (mtfmaterial == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入组件。", "MPDMMftGenStocksUtils_2", "bd-mpdm-common", new Object[0]));
            return;
        }
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.subtract(highlimit.divide(ONEHUNDRED, 4, 4)));
        model.setValue("lackraitioqty", extraratioqty, index);
        if (isShow) {
            model.setValue("lackraitioqtyfield", extraratioqty);
        }
    }

    /**
     * Reverse of calLowQty: a typed lower limit of 180 on demand 200 gives (1 − 0.9) × 100 =
     * 10.00%. A limit above demand resets the percent to 0 and the limit to the demand. Zero
     * demand shows a tip and stops before dividing.
     */
    public static void calLowLimit(int index, IDataModel model, IFormView view) {
        // 由最低限额量得到最低限额百分比
        BigDecimal demandQty = (BigDecimal)model.getValue("demandqty");
        BigDecimal lowQty = (BigDecimal)model.getValue("lackraitioqtyfield");
        if (lowQty.compareTo(demandQty) > 0) {
            model.setValue("issinlowlimitfield", BigDecimal.ZERO);
            model.setValue("issinlowlimit", BigDecimal.ZERO, index);
            model.setValue("lackraitioqtyfield", demandQty);
            model.setValue("lackraitioqty", demandQty, index);
            return;
        }
        if (demandQty.compareTo(BigDecimal.ZERO) == 0) {
            view.showTipNotification(ResManager.loadKDString("需求数量不能为零。", "MPDMMftGenStocksUtils_3", "bd-mpdm-common", new Object[0]));
            return;
        }

        BigDecimal extraratioqty = (BigDecimal.ONE.subtract(lowQty.divide(demandQty, 4, 4))).multiply(ONEHUNDRED);
        model.setValue("issinlowlimitfield", extraratioqty);
        model.setValue("issinlowlimit", extraratioqty, index);
    }

    /**
     * The stock entry row at currentIndex must exist. Rows that allow negative stock take their
     * demand as the issued quantity; other rows rewrite their stored value unchanged.
     */
    private static void changeActissueQty(int currentIndex, IDataModel model, boolean isShow) {
        // 计算已领数量
        DynamicObject stockEntry = model.getEntryRowEntity("stockentry", currentIndex);
        BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");

        if (stockEntry.getBoolean("iscannegative")) { // 允许负库存时，已领数量=需求量
            actissueQty = (BigDecimal)aculActissueQty(stockEntry);
        }
        model.setValue("actissueqty", actissueQty, currentIndex);

        if (isShow) {
            model.setValue("actissueqtyfield", actissueQty);
        }
    }

    /**
     * Writes the sendable quantity of the row and, for the selected row, its flat copy. A missing
     * row entity yields null from aculCanSendQty, which is then written as the value.
     */
    public static void aculCanSendQty(int currentIndex, IDataModel model, boolean isShow) {
        // 计算可领料数量
        Object cansendQty = aculCanSendQty(model.getEntryRowEntity("stockentry", currentIndex));
        model.setValue("cansendqty", cansendQty, currentIndex);

        if (isShow) {
            model.setValue("cansendqtyfield", cansendQty);
        }
    }

    /**
     * Applies a backflush choice to one row; index −1 means no row and does nothing. Value B takes
     * the backflush time from the header transaction type, which must be set. Any other value
     * blanks the time.
     */
    public static void setbackflush(Object newObj, int currentIndex, IDataModel model, IFormView view, boolean isShow) {
        if (currentIndex == -1) {
            return;
        }

        if ("B".equals(newObj)) {
            // 设置反冲时，反冲时间默认取交易类型上的反冲时间
            DynamicObject trandym = (DynamicObject)model.getValue(TRANSACTIONTYPEID);

            String backflushtime = trandym.getString("backflushtime"); // 反冲时间
            // Only an empty string falls back to A; a null backflush time is written as null.
            if ("".equals(backflushtime)) {
                backflushtime = "A";
            }
            model.setValue("backflushtime", backflushtime, currentIndex);
            if (isShow) {
                // 当为成品交易时 反冲时间不允许填写
                if ("mpdm_transactout".equals(trandym.getDynamicObjectType().getName())) {
                    view.setEnable(Boolean.FALSE, "backflushtimefield");
                } else {
                    view.setEnable(Boolean.TRUE, "backflushtimefield");
                }

                model.setValue("backflushtimefield", backflushtime);
            }
        } else {
            // A single space is written rather than null, and the flat field is locked.
            model.setValue("backflushtime", " ", currentIndex);
            if (isShow) {
                model.setValue("backflushtimefield", " ");
                view.setEnable(Boolean.FALSE, "backflushtimefield");
            }
        }
    }

    // 替代方案中的替代行用量可编辑，其余行用量不可编辑
    public static void setUseratioEnable(IDataModel model, IFormView view) {
        // Only substitute rows keep useratio editable: they have a replacement plan and a pid
        // other than "0", compared as a string. Main rows and rows without a plan are locked.
        DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) { // 行开始：0
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject(KEY_ENTRY_REPLACEPLAN);
            if (replacePlan != null && !"0".equals(entry.getString("pid"))) {
                view.setEnable(Boolean.TRUE, i, "useratio");
            } else {
                view.setEnable(Boolean.FALSE, i, "useratio");
            }
        }
    }

    // 若组件来源为替代/BOM扩展/商业方案，则物料，用量类型，BOM版本，配置代码不可编辑
    public static void setMaterialEnable(IDataModel model, IFormView view) {
        // Stock-change bills are left untouched. Otherwise the material, quantity type, BOM
        // version and configured code are locked on rows that come from a replacement plan, a BOM
        // extension or source type F, and unlocked on all other rows.
        if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
            return;
        }

        DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) { // 行开始：0
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject(KEY_ENTRY_REPLACEPLAN);
            Boolean isBomExtend = entry.getBoolean("isbomextend");
            boolean isProgramme = "F".equals(entry.getString("sourcetype"));
            if (replacePlan == null && !isBomExtend && !isProgramme) {
                view.setEnable(Boolean.TRUE, i, "materialid");
                view.setEnable(Boolean.TRUE, i, "qtytype");
                view.setEnable(Boolean.TRUE, i, "bomreversion");
                view.setEnable(Boolean.TRUE, i, "entryconfiguredcode");
            } else {
                view.setEnable(Boolean.FALSE, i, "materialid");
                view.setEnable(Boolean.FALSE, i, "qtytype");
                view.setEnable(Boolean.FALSE, i, "bomreversion");
                view.setEnable(Boolean.FALSE, i, "entryconfiguredcode");
            }
        }

    }

    /**
     * Maps the unit's precisionaccount to BigDecimal rounding constants: "1" gives 4 (half-up),
     * "2" gives 1 (down) and "3" gives 0 (up). A null unit gives half-up, but any other text falls
     * through to 0 (up), unlike getUnitPrecisionAccount, which defaults to half-up. A null
     * precisionaccount throws NullPointerException in the switch.
     */
    public static int getRoundType(DynamicObject unit) {
        if (unit == null) {
            return 4;
        }
        String precisionAccount = unit.getString("precisionaccount");
        int roundType = 0;
        switch (precisionAccount) {
            case "1":
                roundType = 4;
                break;
            case "2":
                roundType = 1;
                break;
            case "3":
                roundType = 0;
                break;
            default:
                break;
        }
        return roundType;
    }

    /**
     *
     * @param orgId
     *            服务所属组织
     * @param stockName
     *            当前组件清单类型
     * @return
     */
    public static Map<String, Object> getPmAppParameterMap(Long orgId, String stockName) {
        // Picks one of three application parameter sets by stock entity name: outsourcing stock
        // names, prop_mftstock, or the default for everything else. Each is loaded from the
        // parameter cache for orgId with a zero second key.
        if (EntityNameUtils.getAllOmStockName().contains(stockName)) {
            AppParam appParam = new AppParam("1/OY+A2+47UY", orgId, 0L);
            return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        }

        if ("prop_mftstock".equals(stockName)) {
            AppParam appParam = new AppParam("4+6BUQ6OXI8F", orgId, 0L);
            return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        }

        AppParam appParam = new AppParam("064+TL0DU6T9", orgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    // 根据仓库来源策略，得到分录对应仓库
    public static void setStockEntryWarehouse(DynamicObject mtfOrg, String stockName, IDataModel model, int changeIndex) {
        // Sets the warehouse and location for one row in two stages. When plan scope is off or the
        // material allows stock allotment, and the parameter fwarehousesource is "0", the values
        // come from a work center. After that, plan scope assigns supply org, warehouse and
        // location for materials without allotment. The parameter must exist, because toString is
        // called on it.
        Map<String, Object> pmAppParameterMap = getPmAppParameterMap((Long)mtfOrg.getPkValue(), stockName);
        Object warehousesource = pmAppParameterMap.get("fwarehousesource");

        DynamicObject mftmaterialid = (DynamicObject)model.getValue("materialid", changeIndex);
        DynamicObject org = (DynamicObject)model.getValue("org");
        DynamicObject orderEntry = null;
        if (!EntityNameUtils.getAllStockChangeName().contains(stockName)) {
            orderEntry = (DynamicObject)model.getValue("orderentryid");
        } else {
            orderEntry = (DynamicObject)model.getValue("entryorderentryid", changeIndex);
        }

        boolean usePlanscope = PlanScopeHelper.isUsePlanscope(); // 是否启用计划范围标识
        if (!usePlanscope || (mftmaterialid != null && mftmaterialid.getBoolean("isstockallot"))) {
            // Rows whose isbackflush value is A keep their warehouse.
            if ("0".equals(warehousesource.toString()) && !"A".equals(model.getValue("isbackflush", changeIndex))) {
                // The order entry's work center wins over the row's operation work center, and a
                // row with neither gets its warehouse and location cleared. A missing work center
                // is looked up by id 0.
                DynamicObject workCenter = orderEntry == null ? null : orderEntry.getDynamicObject("workcenter");
                workCenter = WorkcenterQueryHelper.getDataCacheByID(workCenter == null ? Long.valueOf(0) : workCenter.getPkValue());
                DynamicObject workCenterEntry = (DynamicObject)model.getValue("oprworkcenter", changeIndex);
                workCenterEntry = WorkcenterQueryHelper.getDataCacheByID(workCenterEntry == null ? Long.valueOf(0) : workCenterEntry.getPkValue());
                if (workCenter != null) {
                    model.setValue("warehouseid", workCenter.get("warehouse"), changeIndex);
                    model.setValue("location", workCenter.get("location"), changeIndex);
                } else if (workCenterEntry != null) {
                    model.setValue("warehouseid", workCenterEntry.get("warehouse"), changeIndex);
                    model.setValue("location", workCenterEntry.get("location"), changeIndex);
                } else {
                    model.setValue("warehouseid", null, changeIndex);
                    model.setValue("location", null, changeIndex);
                }
            }
        }

        // The plan-scope stage needs a material, an org and an order entry; any missing one ends
        // the method after the first stage.
        if (mftmaterialid == null || org == null || orderEntry == null) {
            return;
        }
        if (mftmaterialid.getBoolean("isstockallot") || !usePlanscope) {
            return;
        }

        DynamicObject masterid = mftmaterialid.getDynamicObject("masterid");

        DynamicObject stockEntry = model.getEntryRowEntity("stockentry", changeIndex);
        PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(stockEntry, orderEntry, masterid.getLong("id"), org, mftmaterialid, null);
        if (stockEntry.getDynamicObject("supplyorgid") != null) {
            model.setValue("supplyorgid", stockEntry.get("supplyorgid"), changeIndex);

            // The warehouse set by the plan-scope helper may be an object or a bare id; any other
            // value becomes id 0 before the cache lookup.
            Object warehouse = stockEntry.get("warehouseid");
            Long warehouseId = 0L;
            if (warehouse instanceof DynamicObject) {
                warehouseId = (Long)((DynamicObject)warehouse).getPkValue();
            } else if (warehouse instanceof Long) {
                warehouseId = (Long)warehouse;
            }
            model.setValue("warehouseid", WarehouseQueryHelper.getDataCacheByID(warehouseId), changeIndex);
            model.setValue("location", stockEntry.get("location"), changeIndex);
        }
    }

    // 日志。
    private static final Log logger = LogFactory.getLog(MPDMMftGenStocksUtils.class);
    // 查询缓存
    private static final ThreadLocal<Map<String, Object>> queryThreadLocal = new ThreadLocal<>();
    /**
     * Per-thread map from a key of org, plan begin time, lead time and plan end time to a computed
     * demand date. Filled by getDemandDate so orders that share those values call the work
     * calendar once.
     */
    private static final ThreadLocal<Map<String, Object>> demandDateThreadLocal = new ThreadLocal<>();

    /**
     * 移除当前线程中缓存的委外订单数量、BOM、工艺路线及需求日期
     */
    static void removeQueryThreadLocal() {
        // Drops all three per-thread caches. Until this runs, BOMs, allocations, purchase
        // quantities and demand dates cached on this thread are reused as they were first loaded.
        omOrderQtyThreadLocal.remove();
        queryThreadLocal.remove();
        demandDateThreadLocal.remove();
    }

    /**
     * A single-order wrapper; a null order does nothing.
     */
    public static void genStocksNew(DynamicObject order, String operation, String entityType) {
        if (order == null) {
            return;
        }

        batchGenStocks(new DynamicObject[]{order}, operation, entityType);
    }

    /**
     * Generates component lists for a batch of orders in three steps. CreateStockUtils.getStocks
     * works out which stocks to save, which to update and which order entries lose their stock,
     * plus per-order error text. Any order with an error stops the batch before anything is
     * handled. OrderOpUtils.handleStock then applies the changes. A null or empty array only logs.
     */
    public static void batchGenStocks(DynamicObject[] orders, String operation, String entityType) {
        // 1.校验
        if (orders == null || orders.length == 0) {
            logger.info("组件清单生成失败：orders == null");
            return;
        }

        List<DynamicObject> orderList = new ArrayList<DynamicObject>(orders.length);
        for (DynamicObject order : orders) {
            orderList.add(order);
        }

        Long startdate = System.currentTimeMillis();
        logger.info("开始批量生成组件清单------------------------");

        // 2.获取组件清单相关信息：添加、更新、删除的数据。
        OrderBaseData baseData = CreateStockUtils.getStocks(orderList, operation, entityType);
        List<DynamicObject> savedataEntities = baseData.getSaveStocks();
        List<DynamicObject> updatedataEntities = baseData.getUpdateStocks();
        Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();

        Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();
        // The check runs in order-list sequence and the first order with an error throws, so no
        // stock change is applied for any order in the batch.
        for (DynamicObject order : orderList) {
            String err = orderErrInfoMap.get(order.getPkValue());
            if (err != null) {
                ErrorCode ec = new ErrorCode("batchstock", err);
                throw new KDBizException(ec, new Object[0]);
            }
        }

        // 3.处理组件清单变化。
        OrderOpUtils.handleStock(entityType, savedataEntities, updatedataEntities, deleteOrderEntryIds, logger);

        Long enddate = System.currentTimeMillis() - startdate;
        logger.info("批量生成组件清单完毕--------------" + enddate);
    }

    /**
     * 清单生成时，自动设置主键、分录序号及替代分组：替代行pid先置为1，再按替代方案分组重排序号。
     */
    public static void updateRepPid(List<DynamicObject> savedataEntities) {
        // Assigns primary keys from the database sequence of the first entity's type, so all
        // entities must share that type. It then groups each stock's entries by replacement plan
        // id, with "0" for none, and renumbers them through updateRepSeq. An empty list returns
        // before any sequence is read.
        if (savedataEntities.isEmpty()) {
            return;
        }
        IDataEntityType type = savedataEntities.get(0).getDataEntityType();
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        seqReader.autoSetPrimaryKey(savedataEntities, type);// 从数据库取ID

        for (DynamicObject savedataEntitie : savedataEntities) {
            // A HashMap keeps groups by plan id, so the order in which groups receive sequence
            // numbers follows its iteration, not the original entry order.
            Map<String, List<DynamicObject>> stockRepDym = new HashMap<String, List<DynamicObject>>(16);
            DynamicObjectCollection stockEntry = savedataEntitie.getDynamicObjectCollection("stockentry");
            if (stockEntry == null) {
                continue;
            }
            for (final DynamicObject stockEntryDym : stockEntry) {
                DynamicObject replacePlan = stockEntryDym.getDynamicObject(KEY_ENTRY_REPLACEPLAN);
                String replacePlanStr = "0";
                if (replacePlan != null) {
                    replacePlanStr = replacePlan.getPkValue().toString();
                }
                List<DynamicObject> list = stockRepDym.get(replacePlanStr);
                if (list == null) {
                    list = new ArrayList<DynamicObject>(stockEntry.size());
                }
                // Entries with a non-zero priority get pid 1 as a placeholder marking them as
                // substitutes. updateRepList later replaces it with the main row's key.
                if (!"0".equals(stockEntryDym.get("priority").toString())) {
                    stockEntryDym.set("pid", 1L);
                }
                list.add(stockEntryDym);
                stockRepDym.put(replacePlanStr, list);
            }

            updateRepSeq(stockRepDym);

        }

    }

    /**
     * 处理替代分录序号。
     *
     * @param stockRepDym
     */
    private static void updateRepSeq(Map<String, List<DynamicObject>> stockRepDym) {
        // Numbers rows 1, 2, 3 and onward across all groups of one stock without restarting. A
        // no-plan group of two rows followed by a plan group of three gives 1–2 and then 3–5. Plan
        // groups are reordered by updateRepList before they are numbered.
        int seq = 1;
        for (Map.Entry<String, List<DynamicObject>> entry : stockRepDym.entrySet()) {
            String key = entry.getKey();
            List<DynamicObject> lists = entry.getValue();
            if (!"0".equals(key)) {
                lists = updateRepList(lists);
            }
            for (DynamicObject stockDym : lists) {
                stockDym.set("seq", seq);
                seq++;
            }
        }
    }

    /**
     * 分录排序。
     *
     * @param lists
     *            同一替代方案的组件清单分录。
     * @return
     */
    private static List<DynamicObject> updateRepList(List<DynamicObject> lists) {
        // Reorders one replacement-plan group: main replace rows (pid 0 and flagged main) first,
        // then substitutes (pid not 0), then other pid-0 rows. Example: N(pid 0), S(pid 1),
        // M(main) becomes M, S, N, and S's pid becomes M's key. Each pid must be non-null.
        List<DynamicObject> newLists = new ArrayList<DynamicObject>(lists.size());

        DynamicObject mainRepDym = null;
        List<DynamicObject> newRepLists = new ArrayList<DynamicObject>(lists.size());
        List<DynamicObject> newMainLists = new ArrayList<DynamicObject>(lists.size());
        for (DynamicObject stockDym : lists) {
            Boolean isMainRep = stockDym.getBoolean(KEY_ENTRY_ISMAINREPLAC);
            String pid = stockDym.get("pid").toString();

            // If several rows qualify as main, all are placed first, but the last one becomes the
            // parent of the substitutes.
            if ("0".equals(pid) && isMainRep) {
                mainRepDym = stockDym;
                newLists.add(stockDym);
            } else if ("0".equals(pid) && !isMainRep) {
                newMainLists.add(stockDym);
            }
        }

        for (DynamicObject stockDym : lists) {
            String pid = stockDym.get("pid").toString();
            if (!"0".equals(pid)) {
                // Without a main row the substitutes keep their placeholder pid.
                if (mainRepDym != null) {
                    stockDym.set("pid", mainRepDym.getPkValue());
                }
                newRepLists.add(stockDym);
            }
        }

        newLists.addAll(newRepLists);
        newLists.addAll(newMainLists);

        return newLists;
    }

    private static DynamicObjectCollection getOutStockEntry(DynamicObject orderStock) {
        return null;
    }

    /**
     * Rewrites an existing stock after its order entry changed. It copies the replacement number,
     * aux and unit data, quantities and bill number from the order entry, recalculates every
     * entry's standard, demand, limit, issued, sendable, used and in-process quantities, and sets
     * demand dates. Entries tied to operations are skipped, and for split stocks removed, unless a
     * live matching operation exists in the process plan. Any null argument does nothing.
     */
    public static void updateStock4ManuChangeBillChange(DynamicObject manufactureOrder, DynamicObject orderEntry, DynamicObject stock, boolean workCenter,
        boolean isNewSplitStock, List<DynamicObject> manftechInfos) {
        if (manufactureOrder == null || orderEntry == null || stock == null) {
            return;
        }
        // StockCulUtils' per-thread state is cleared before the use quantities below are
        // recomputed.
        StockCulUtils.removeThreadLocal();

        String orderName = manufactureOrder.getDataEntityType().getName();
        // Purchase-based outsourcing orders hold the replacement number under a different field
        // name than manufacturing orders.
        if ("pm_om_purorderbill".equals(orderName)) {
            stock.set(REPLACENO, orderEntry.get(BOMREPLACENONAME));
        } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            stock.set(REPLACENO, orderEntry.get(REPLACENO));
            // 计划备料时间
            if ("om_mftorder".equals(orderName)) {
                stock.set("planpreparetime", orderEntry.get("planpreparetime"));
            }
        }
        stock.set("modifytime", TimeServiceHelper.now());
        stock.set("modifier", UserServiceHelper.getCurrentUser("id"));
        Date planbegintime = null;
        Date planendtime = null;
        DynamicObject mtfOrg = null;
        DynamicObject transactiontype = stock.getDynamicObject(TRANSACTIONTYPEID);
        String feedtype = "";
        if ("pm_om_purorderbill".equals(orderName)) {
            stock.set("auxproperty", orderEntry.get("auxpty"));
            stock.set("billauxqty", orderEntry.get("auxqty"));
            stock.set("billauxunit", orderEntry.get("auxunit"));
            // The first-row sync in updateStockEntry runs for purchase orders when the transaction
            // type's feedtype is E, and for manufacturing orders when stockmaterials is B.
            feedtype = transactiontype.getString("feedtype");

            if ("E".equals(feedtype)) {
                updateStockEntry(orderEntry, stock, orderName);
            }

        } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            stock.set("auxproperty", orderEntry.get("auxproperty"));
            stock.set("billauxqty", orderEntry.get("auxptyqty"));
            stock.set("billauxunit", orderEntry.get("auxptyunit"));
            stock.set("mftdeptorgid", orderEntry.get("producedept"));
            planbegintime = orderEntry.getDate("planbegintime");
            planendtime = orderEntry.getDate("planendtime");
            mtfOrg = manufactureOrder.getDynamicObject("org");
            feedtype = transactiontype.getString("stockmaterials");
            if ("B".equals(feedtype)) {
                updateStockEntry(orderEntry, stock, orderName);
            }

        }

        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
        stock.set("qty", orderEntry.get("qty"));
        stock.set("unitid", orderEntry.get("unit"));
        // isQtyChange becomes false when the stored base quantity equals the new one. It gates the
        // stepped-quantity reload, so unchanged order quantities keep the current numerators.
        Boolean isQtyChange = true;
        BigDecimal oldQty = stock.getBigDecimal("baseqty");
        // 旧的和新的相等，isQtyChange=false;
        if (oldQty.compareTo(baseqty) == 0) {
            isQtyChange = false;
        }
        stock.set("baseqty", baseqty);
        stock.set("baseunitid", orderEntry.get("baseunit"));
        stock.set("orderno", manufactureOrder.get("billno"));

        boolean isconsiderloss = transactiontype.getBoolean(ISCONSIDERLOSS2);

        DynamicObject stockOrderEntry = stock.getDynamicObject("orderentryid");

        // A split stock looks up the process plan of the order entry it was split from, trying the
        // manufacturing split source before the outsourcing one and falling back to 0. Other
        // stocks use their own order entry.
        long srcOrderEntryId = 0L;
        if (isNewSplitStock) {
            // 拆分后的清单取拆分来源工单分录
            DynamicObject srcsplitbillseq = stockOrderEntry.getDynamicObject("srcsplitbillseq");
            DynamicObject omsrcsplitbillseq = stockOrderEntry.getDynamicObject("omsrcsplitbillseq");
            if (null != srcsplitbillseq) {
                srcOrderEntryId = srcsplitbillseq.getLong("id");
            } else if (null != omsrcsplitbillseq) {
                srcOrderEntryId = omsrcsplitbillseq.getLong("id");
            }
        } else {
            srcOrderEntryId = stockOrderEntry.getLong("id");
        }

        DynamicObject techBill = null;
        // The first process plan whose mftentryseq matches wins. With no match, techBill stays
        // null and no entry counts as having a live operation.
        for (DynamicObject manftechBill : manftechInfos) {
            DynamicObject mftentryseq = manftechBill.getDynamicObject("mftentryseq");
            if (srcOrderEntryId == mftentryseq.getLong("id")) {
                techBill = manftechBill;
                break;
            }
        }

        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        boolean isprocedure = transactiontype.getBoolean("isprocedure");
        List<DynamicObject> delRows = new ArrayList<DynamicObject>(10);
        for (DynamicObject stockEntry : stockEntrys) {
            boolean isStockSplit = false;
            // 1.生产工单拆分时,源单工序未被删除且操作未被终止或者未被关闭
            if (null != techBill) {
                DynamicObjectCollection oprentrys = techBill.getDynamicObjectCollection("oprentryentity");
                for (DynamicObject oprentry : oprentrys) {
                    String oprparent = oprentry.getString("oprparent");
                    String oprno = oprentry.getString("oprno");
                    if (StringUtils.equals(stockEntry.getString("oprno"), oprno) && StringUtils.equals(stockEntry.getString("processseq"), oprparent)
                        && !Arrays.asList(new String[]{"F", "G"}).contains(oprentry.getString("oprstatus")) && !oprentry.getBoolean("oprinvalid")) {
                        isStockSplit = true;
                    }
                }
            }

            // 删除组件清单中工序不存在的分录
            String oprno = stockEntry.getString("oprno");
            String processseq = stockEntry.getString("processseq");

            // On procedure-type transactions outside om_mftorder, an entry with an operation but
            // no live match keeps its old quantities. It is queued for removal only on a split
            // stock.
            if (!"om_mftorder".equals(orderName) && StringUtils.isNotBlank(oprno) && StringUtils.isNotBlank(processseq) && isprocedure && !isStockSplit) {
                if (isNewSplitStock) {
                    delRows.add(stockEntry);
                }
                continue;
            }

            // Warehouses are reset from the work center only when the workCenter flag is false,
            // the order is a manufacturing order and the stock is in status A.
            if (!workCenter) {
                if (("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) && "A".equals(stock.getString("billstatus"))) {
                    setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry);
                }
            }

            DynamicObject unit = stockEntry.getDynamicObject("materialunitid"); // 基本
            String wastagerateformula = (String)stockEntry.get("wastagerateformula");
            int precision = getPrecision(unit);
            String qtyType = stockEntry.getString("qtytype");
            BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(ONEHUNDRED, 4, 4);
            BigDecimal qtynumerator = BigDecimal.ONE;
            BigDecimal qtydenominator = BigDecimal.ONE;
            if (stockEntry.getBoolean("isstep") && isQtyChange) { // 零件梯级标识
                setQtyByType(stockEntry, stock, orderEntry);
            }
            // Numerator and denominator are read after setQtyByType so any values it set are the
            // ones used.
            qtynumerator = stockEntry.getBigDecimal("qtynumerator");
            qtydenominator = stockEntry.getBigDecimal("qtydenominator");
            // 计算标准数量
            BigDecimal standqty = calculateStandQty(unit, qtyType, useratio, baseqty, qtynumerator, qtydenominator);
            stockEntry.set("standqty", standqty);
            // 计算需求数量
            BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
            BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
            // The precision overload rounds half-up whatever the unit's precisionaccount says.
            BigDecimal demandQty = calculateDemadQty(precision, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);

            stockEntry.set("demandqty", demandQty);
            // Upper and lower limits use the same percentage rules as calHighQty and calLowQty and
            // must come after demandqty is set, because they read it back. For example, demand 200
            // with limits 10% and 5% gives 220 and 190.
            stockEntry
                .set("extraratioqty",
                    stockEntry.getBigDecimal("demandqty")
                        .multiply(BigDecimal.ONE.add(stockEntry.getBigDecimal("issinhighlimit").divide(ONEHUNDRED, 4, 4))));
            stockEntry
                .set("lackraitioqty", stockEntry.getBigDecimal("demandqty")
                    .multiply(BigDecimal.ONE.subtract(stockEntry.getBigDecimal("issinlowlimit").divide(ONEHUNDRED, 4, 4))));
            // 已领数量
            stockEntry.set("actissueqty", aculActissueQty(stockEntry));
            // 可领料数量
            stockEntry.set("cansendqty", aculCanSendQty(stockEntry));
            stockEntry.set("unissueqty", aculUnSendQty(stockEntry));

            // 已使用量-期际在制品数量
            stockEntry.set("useqty", aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, orderName));
            stockEntry.set("wipqty", aculWIPQty(stockEntry));

            // For purchase orders the demand date is the delivery date plus the BOM entry's lead
            // time in whole days, so 3.7 adds 3. With no BOM entry id the lead time is zero.
            // Manufacturing orders use the work calendar through getDemandDate.
            if ("pm_om_purorderbill".equals(orderName)) {
                // 计算需求日期 =交货日期+提前期

                Object bomentryid = stockEntry.get("bomentryid");
                BigDecimal leadtime = BigDecimal.ZERO;
                if (Objects.nonNull(bomentryid)) {
                    QFilter[] qfilters = new QFilter[1];
                    qfilters[0] = new QFilter("entry.id", "=", bomentryid);
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryBomEntry", "pdm_mftbom", "entry.id,entry.entryleadtime", qfilters, null);) {
                        if (dataSet.hasNext()) {
                            Row next = dataSet.next();
                            leadtime = next.getBigDecimal("entry.entryleadtime");
                        }
                    }
                }
                Calendar c = Calendar.getInstance();
                c.setTime(orderEntry.getDate("deliverdate"));
                c.add(Calendar.DATE, leadtime.intValue());
                stockEntry.set("demanddate", c.getTime());
            } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
                stockEntry.set("demanddate", getDemandDate(mtfOrg, planbegintime, stockEntry, planendtime));
            }

        }
        // Removal waits until the loop ends so the collection is not changed while it is being
        // iterated.
        if (!delRows.isEmpty()) {
            stockEntrys.removeAll(delRows);
        }
    }

    /**
     * Syncs only the first stock entry, and only when its material is the stock's own product. It
     * copies the order entry's aux property and batch, and for manufacturing orders also lot and
     * configured code. Stocks with no entries are left as they are.
     */
    private static void updateStockEntry(DynamicObject orderEntry, DynamicObject stock, String orderName) {

        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");

        // 若组件清单分录不存在，则跳过.
        if (stockEntrys == null || stockEntrys.size() < (1)) {
            return;
        }

        // 取首行
        DynamicObject stockEntry = stockEntrys.get(0);
        DynamicObject mainMaterial = stock.getDynamicObject("productid");
        DynamicObject material = stockEntry.getDynamicObject("materialid");

        if (mainMaterial == null || material == null || !Objects.equals(mainMaterial.getPkValue(), material.getPkValue())) {
            return;
        }

        if ("pm_om_purorderbill".equals(orderName)) {
            stockEntry.set("childauxpropertyid", orderEntry.get("auxpty"));
            stockEntry.set("batchno", orderEntry.get("batchno"));
        } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            stockEntry.set("childauxpropertyid", orderEntry.get("auxproperty"));
            stockEntry.set("batchno", orderEntry.get("batchno"));
            stockEntry.set("lot", orderEntry.get("lot"));
            stockEntry.set("entryconfiguredcode", orderEntry.get("configuredcode"));
        }
    }

    /**
     * 按工单分录批量计算组件清单已使用量。
     * 
     * @param orderEntryIdList
     */
    public static void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList) {
        // Fixed to the pom_mftorder entity; the overload further down chooses the entity from a
        // production domain.
        StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, "pom_mftorder");
    }

    /**
     * Reads an id from an object's id field, a Long, or numeric text. Text that is not a number,
     * and any other type or null, gives 0.
     */
    private static Long getPkid(Object obj) {
        Long objId = 0L;
        if (obj instanceof DynamicObject) {
            objId = ((DynamicObject)obj).getLong("id");
        } else if (obj instanceof Long) {
            objId = (Long)obj;
        } else if (obj instanceof String) {
            objId = NumberUtils.toLong(obj.toString());
        }
        return objId;
    }

    /**
     * 根据梯级类型,计算标准量及需求量
     * 
     * @param stockEntry
     */
    public static void setQtyByType(DynamicObject stockEntry, DynamicObject stock, DynamicObject orderEntry) {
        // Reloads stepped quantities for an entry produced by BOM expansion when the stock has a
        // BOM. The filter string built from BOM, product, expand time, configured code,
        // transaction type, org and order quantity serves as the key into the shared
        // mmc-fmm-bomsearch cache. On a miss the BOM query service is called and the cache is read
        // again. Matching BOM data then updates the entry.
        DynamicObject bomDym = stock.getDynamicObject("bomid");
        // BOM是否扩展
        if (bomDym != null && stockEntry.getBoolean("isbomextend")) {
            BigDecimal qty = orderEntry.getBigDecimal("qty");
            Date expendbomtime = orderEntry.getDate("expendbomtime");
            DynamicObject configedCode = orderEntry.getDynamicObject("configuredcode");
            Long configCodeId = (configedCode == null ? 0L : configedCode.getLong("id"));

            JSONObject jsonParams = null;
            String bomFilterStr = null;
            HashMap<String, Object> paramMap =
                CreateStockByBomUtils.getParamsMapByValue(getPkid(bomDym), getPkid(stock.get("productmasterid")), expendbomtime, configCodeId,
                    stock.getDynamicObject("transactiontypeid"), getPkid(stock.get("org")), qty);
            jsonParams = CreateStockByBomUtils.getMulBOMJsonObjectParam(paramMap);
            bomFilterStr = CreateStockByBomUtils.getMulBomFilterStr(jsonParams);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
            String res = (String)cache.get(bomFilterStr);
            List<BomBaseData> bbdList = new ArrayList<BomBaseData>(16);
            // 从缓存取不到，并手动指向接口同步数据后再次从缓存中取。
            if (res == null || "".equals(res)) {
                JSONArray filterArray = new JSONArray(1);
                filterArray.add(jsonParams);
                JSONArray result = JSON.parseArray(CreateStockByBomUtils.getQueryDataResMulType(filterArray.toString()));
                if (result != null && result.size() > 0) {
                    // 再次从缓存取
                    res = (String)cache.get(bomFilterStr);
                    bbdList = getBBDList(res);
                }
            } else {
                bbdList = getBBDList(res);
            }

            if (stockEntry.getBoolean("isbomextend")) {
                for (BomBaseData bbd : bbdList) {
                    if (stockEntry.get("bomentryid").equals(bbd.getBomEntryId())) {
                        CreateStockByBomUtils.setStockEntryQtyByBomBaseData(stockEntry, bbd);
                    }
                }

            }
        }
    }

    /**
     * 转换为对象
     * 
     * @param res
     * @return
     */
    private static List<BomBaseData> getBBDList(String res) {
        // Parses a JSON array of BOM data into BomBaseData objects. Null or empty text gives an
        // empty list, and every element must be a JSON object.
        List<BomBaseData> bbdList = new ArrayList<BomBaseData>(10);
        if (res != null && !"".equals(res)) {
            JSONArray resArray = JSONArray.parseArray(res);
            for (int i = 0; i < resArray.size(); i++) {
                JSONObject resJson = (JSONObject)resArray.get(i);
                bbdList.add(CreateStockByBomUtils.getBomBaseData(resJson));
            }
        }
        return bbdList;
    }

    /**
     * Returns 0 when no bill type is cached for the name.
     */
    public static Long getDefalutBillType(String billName) {
        DynamicObject dy = BillTypeQueryHelper.getBillTypesCache(billName);
        return dy == null ? 0L : dy.getLong("id");
    }

    private static void setLocalFilterCache(String entityType, DynamicObject manufactureOrder, DynamicObject orderEntry, DynamicObject orderStock,
        DynamicObject bomEntry, Set<Long> mMftInfoIds) {
        // Only an entry material loaded as an object contributes its id to mMftInfoIds; any other
        // value adds nothing.
        Object materialmftInfo = bomEntry.get(ENTRYMATERIAL);
        if (materialmftInfo instanceof DynamicObject) {
            Long mftId = (Long)((DynamicObject)materialmftInfo).getPkValue();
            DynamicObject masterid = ((DynamicObject)materialmftInfo).getDynamicObject("masterid");
            QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            mMftInfoIds.add(mftId);
        }
    }

    /**
     * Uses the BOM entry's own unit, falling back to the material's business unit from
     * MaterialHelper.
     */
    public static DynamicObject getEntryUnit(DynamicObject bomEntry, DynamicObject materialmftInfo) {
        return bomEntry.getDynamicObject("entryunit") == null ? MaterialHelper.getMaterialBizUnit(materialmftInfo) : bomEntry.getDynamicObject("entryunit");
    }

    /**
     *
     * @param orderEntry
     * @param bomId
     * @param workPlanIDMap
     *            主要是为了查询过滤使用。 key= 工单分录id_工序序号_工序号，value=工艺工序行ID
     * @return
     */
    public static List<Promater> getPromaterResult(DynamicObject orderEntry, String bomId, Map<String, Long> workPlanIDMap) {

        // Builds the material rows for one order entry from the process-material allocation of its
        // BOM and route. A null entry or blank BOM id gives an empty list; an entry with no route
        // gives an empty list. An expand time outside the allocation's window returns null.
        // Otherwise the list holds jump-level BOM data, fixed allocation rows and other rows, with
        // jump rows placed near related rows.
        if (orderEntry == null || StringUtils.isEmpty(bomId)) {
            return new ArrayList<Promater>();
        } else {
            Date expendbomtime = orderEntry.getDate("expendbomtime");
            logger.info("取工序物料分配，展BOM时间：" + expendbomtime);
            // 返回结果
            List<Promater> resultList = new ArrayList<Promater>(10);
            Long processrouteId = orderEntry.get("processroute") != null
                ? Long.parseLong(orderEntry.getDynamicObject("processroute").getPkValue().toString()) : 0L;
            if (processrouteId != 0L) {
                DynamicObject processroute = orderEntry.getDynamicObject("processroute");

                // 查询BOM分配
                DynamicObject promater = getPromater(bomId, processrouteId);
                if (promater != null) {
                    boolean isFreeDistribut = isFreeDistribut(promater);
                    // 未勾选跳层时不显示跳层数据
                    boolean isShowJump = isShowJumpFromOrder(orderEntry);

                    // 判断生效日期、失效日期
                    Date effectdate = promater.getDate("effectdate");
                    Date entryinvaliddate = promater.getDate("invaliddate");
                    // 增加判断物料分配是否有效
                    logger.info("取工序物料分配，存在可用的工序物料分配。");
                    // The window excludes the effect date and includes the invalid date. With
                    // effect day 1 and invalid day 30, an expand time on day 1 or day 31 is
                    // rejected and day 30 is accepted. The method returns null here rather than an
                    // empty list.
                    if (expendbomtime.compareTo(effectdate) <= 0 || expendbomtime.compareTo(entryinvaliddate) > 0) {
                        logger.info("取工序物料分配，展BOM时间不在生效日期之内。展BOM时间：" + expendbomtime + "生效时间：" + effectdate + "失效时间：" + entryinvaliddate);
                        return null;
                    }

                    DynamicObjectCollection dtbmaterentrys = promater.getDynamicObjectCollection("dtbmaterentry");
                    DynamicObjectCollection notallocatentrys = promater.getDynamicObjectCollection("notallocatentry");
                    // The allocation must have at least one operation row; the first one is used
                    // for every row not tied to an operation.
                    DynamicObject workprocedure = promater.getDynamicObjectCollection("workprocedure").get(0);

                    // 自由分配时 跳层单独处理
                    if (isShowJump && isFreeDistribut && checkExistXN(promater)) {
                        getBomJumpData(bomId, orderEntry, resultList, workprocedure, processroute);
                    }

                    // 通用分录取数
                    for (DynamicObject dtbmaterentry : dtbmaterentrys) {
                        Promater tpromater = getAllocatRes(dtbmaterentry, expendbomtime, "dtbmater", null, processroute, (Long)orderEntry.getPkValue(), workPlanIDMap);
                        // 存在未找到的bom子项，则跳过。
                        if (tpromater != null && tpromater.getBomEntry() != null) {
                            resultList.add(tpromater);
                        }
                    }

                    boolean isExistsJumpData = false;
                    // 固定分配时
                    if (isShowJump && !isFreeDistribut) {
                        // In fixed distribution, jump-level rows get their quantities written onto
                        // the allocation object itself. That object is the one cached by
                        // getPromater, so the values persist for later calls on this thread.
                        for (DynamicObject notallocatentry : notallocatentrys) {
                            boolean nallocatisjumplevel = notallocatentry.getBoolean("nallocatisjumplevel");
                            if (!nallocatisjumplevel) {
                                continue;
                            }
                            Long parentid = notallocatentry.getLong("pid");
                            // 组件用量
                            BigDecimal dtballocatqty = notallocatentry.getBigDecimal("nallocatmole");
                            // 组件用量分母
                            BigDecimal dtballocatqtydeno = notallocatentry.getBigDecimal("nallocatdeno");

                            // 如果是子项进行计算.需要根据主项的数量.
                            if (!parentid.equals(0L)) {
                                // A child row's usage is scaled by its parent's ratio: a parent of
                                // 2/1 and a child numerator of 3 give 6.
                                BigDecimal parentQty = getparentQty(notallocatentrys, parentid);
                                dtballocatqty = dtballocatqty.multiply(parentQty);
                            }

                            notallocatentry.set("nallocatqty", dtballocatqty);
                            notallocatentry.set("nallocatqtydeno", dtballocatqtydeno);
                            isExistsJumpData = true;
                        }
                    }

                    List<Promater> sortList = new ArrayList<Promater>();
                    // 非通用分录取数
                    for (DynamicObject notallocatentry : notallocatentrys) {
                        Promater tpromater = getAllocatRes(notallocatentry, expendbomtime, "notallocat", workprocedure, processroute, (Long)orderEntry.getPkValue(),
                            workPlanIDMap);
                        // 存在未找到的bom子项，则跳过。
                        if (tpromater != null && tpromater.getBomEntry() != null) {
                            // When jump quantities were set, jump-level rows are held back so they
                            // can be placed near related rows instead of appended.
                            if (isExistsJumpData) {
                                boolean nallocatisjumplevel = notallocatentry.getBoolean("nallocatisjumplevel");
                                if (nallocatisjumplevel) {
                                    sortList.add(tpromater);
                                    continue;
                                }
                            }
                            resultList.add(tpromater);
                        }
                    }
                    if (sortList.size() > 0) { // BOM跳层主项存在时才生效
                        // Iterating backwards and inserting at the found index keeps held rows in
                        // their original order. J1 and J2 aimed at the same index end up as J1,
                        // J2. An index of −1 appends instead.
                        for (int i = sortList.size() - 1; i >= 0; i--) {
                            Promater tpromater = sortList.get(i);
                            int childIndex = getChildIndex(resultList, tpromater);
                            if (childIndex >= 0) {
                                resultList.add(childIndex, tpromater);
                            } else {
                                resultList.add(tpromater);
                            }
                        }
                    }

                }
                logger.info("取工序物料分配，存在不可用的工序物料分配。");
            }
            // 返回
            return resultList;
        }

    }

    /**
     * Turns one allocation row into a Promater. Allocated rows (dtbmater) take usage, operation
     * and process sequence from the row. Unallocated rows (notallocat) take them from the first
     * operation, and come back with no BOM entry when they are neither jump-level nor carry a
     * quantity. A missing BOM entry gives null for allocated rows and an entry-less Promater for
     * unallocated ones; callers drop both. Unknown kinds return an empty Promater.
     */
    private static Promater getAllocatRes(DynamicObject allocatentry, Date expendbomtime, String typestr, DynamicObject workprocedure, DynamicObject processroute,
        Long orderentryid, Map<String, Long> workPlanIDMap) {
        Promater tpromater = new Promater();
        if ("dtbmater".equals(typestr)) {

            // 通用分录
            DynamicObject bomEntry;

            BigDecimal dtballocatqty = allocatentry.getBigDecimal("dtballocatqty");
            BigDecimal dtballocatqtydeno = allocatentry.getBigDecimal("dtballocatqtydeno");
            DynamicObject bom = getBOMByID(String.valueOf(allocatentry.getLong("dtballocatbomid")));
            DynamicObject bomEntryOld = getBOMEntryByEntryID(bom, allocatentry.getLong("dtballocatbomentryid"));
            // 存在未找到的bom子项，则返回空。
            if (bomEntryOld == null) {
                return null;
            }
            // The cached BOM's entry is cloned so the usage written below does not alter the copy
            // that other callers on this thread reuse.
            bomEntry = cloneBomEntry(bomEntryOld);
            // 增加判断物料分配是否有效
            Date entryvaliddate = bomEntry.getDate(ENTRYVALIDDATE2);
            Date entryinvaliddate = bomEntry.getDate(ENTRYINVALIDDATE2);
            // Unlike the allocation window, both ends are excluded: an expand time equal to the
            // entry's valid date or to its invalid date is rejected.
            if (expendbomtime.compareTo(entryvaliddate) <= 0 || expendbomtime.compareTo(entryinvaliddate) >= 0) {
                return null;
            }
            // 取分配上的用量
            bomEntry.set(ENTRYQTYNUMERATOR, dtballocatqty);
            bomEntry.set(ENTRYQTYDENOMINATOR, dtballocatqtydeno);
            // The parent BOM is attached so getChildIndex can later read that BOM's product
            // material.
            bomEntry.setParent(bom);

            tpromater.setOprno(allocatentry.getString("dtballocatoperationno"));
            tpromater.setProcessseq(allocatentry.getString("dtballocatprocessseq"));
            tpromater.setMachiningtype(allocatentry.getString("dtballocatmachtype"));
            tpromater.setWorkprocedure(allocatentry.getDynamicObject("dtballocatoperationnum"));
            tpromater.setOperationdesc(allocatentry.getString("dtballocatoperaname"));
            tpromater.setPromaterEntryid(Long.parseLong(allocatentry.getPkValue().toString()));
            tpromater.setBomEntry(bomEntry);
            tpromater.setJumplevel(false);
            // 增加工序分配中的工序号，工序内码等,方便分录重新赋值
            String processseq = tpromater.getProcessseq();
            if (!StringUtils.isEmpty(processseq) && processroute != null && tpromater.getOprno() != null) {
                DynamicObject processEntry = getProcessEntry(processroute, processseq, tpromater.getOprno());
                if (processEntry != null) {
                    // Work center and outsourcing supplier come from the matching route operation
                    // when one exists.
                    tpromater.setWorkcenter(processEntry.getDynamicObject("workcenter")); // 分配时工作中心=BOM分配工序对应的工艺路线上工作中心
                    tpromater.setOutsupply(processEntry.getDynamicObject("supplier"));

                }
            }
            long workPlanId = getWorkPlanId(orderentryid, tpromater.getOprno(), tpromater.getProcessseq(), workPlanIDMap);
            tpromater.setWorkplanid(workPlanId);
        } else if ("notallocat".equals(typestr)) {
            // 非通用分录
            DynamicObject bomEntry;

            BigDecimal dtballocatqty = allocatentry.getBigDecimal("nallocatqty");
            BigDecimal dtballocatqtydeno = allocatentry.getBigDecimal("nallocatqtydeno");

            boolean nallocatisjumplevel = allocatentry.getBoolean("nallocatisjumplevel");
            if (!(nallocatisjumplevel || dtballocatqty.compareTo(BigDecimal.ZERO) != 0)) {
                return tpromater;
            }

            DynamicObject bom = getBOMByID(String.valueOf(allocatentry.getLong("nallocatbomid")));
            DynamicObject bomEntryOld = getBOMEntryByEntryID(bom, allocatentry.getLong("nallocatbomentryid"));
            // 存在未找到的bom子项，则返回不带分录的结果。
            if (bomEntryOld == null) {
                return tpromater;
            }
            bomEntry = cloneBomEntry(bomEntryOld);
            // 增加判断物料分配是否有效
            Date entryvaliddate = bomEntry.getDate(ENTRYVALIDDATE2);
            Date entryinvaliddate = bomEntry.getDate(ENTRYINVALIDDATE2);
            if (expendbomtime.compareTo(entryvaliddate) <= 0 || expendbomtime.compareTo(entryinvaliddate) >= 0) {
                return null;
            }

            bomEntry.set(ENTRYQTYNUMERATOR, dtballocatqty);
            bomEntry.set(ENTRYQTYDENOMINATOR, dtballocatqtydeno);
            bomEntry.setParent(bom);

            // 工序取物料分配的首个工序
            tpromater.setOprno(workprocedure.getString("operationno"));
            tpromater.setProcessseq(workprocedure.getString("processseq"));

            tpromater.setMachiningtype(workprocedure.getString("machtype"));
            tpromater.setWorkprocedure(workprocedure.getDynamicObject("operationnum"));
            tpromater.setPromaterEntryid(0L);
            tpromater.setBomEntry(bomEntry);
            tpromater.setJumplevel(nallocatisjumplevel);
            // 增加工序分配中的工序号，工序内码等,方便分录重新赋值
            String processseq = tpromater.getProcessseq();
            if (!StringUtils.isEmpty(processseq) && processroute != null && tpromater.getOprno() != null) {
                DynamicObject processEntry = getProcessEntry(processroute, processseq, tpromater.getOprno());
                if (processEntry != null) {
                    tpromater.setWorkcenter(processEntry.getDynamicObject("workcenter"));
                    tpromater.setOutsupply(processEntry.getDynamicObject("supplier"));
                }
            }
            long workPlanId = getWorkPlanId(orderentryid, tpromater.getOprno(), tpromater.getProcessseq(), workPlanIDMap);
            tpromater.setWorkplanid(workPlanId);
        }

        return tpromater;
    }

    /**
     * 克隆BOM分录，此处返回的是新的DY，并不同于原BOM上的。
     *
     * @param bomEntryOld
     * @return
     */
    private static DynamicObject cloneBomEntry(DynamicObject bomEntryOld) {
        // Creates a new object of the same type and sets each property to the old entry's value,
        // so later set calls on the new entry leave the original's fields unchanged.
        DynamicObject bomEntry;
        bomEntry = new DynamicObject(bomEntryOld.getDynamicObjectType());
        DataEntityPropertyCollection properties = bomEntryOld.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            bomEntry.set(property, bomEntryOld.get(property));
        }
        return bomEntry;
    }

    /**
     * Looks up the process-plan operation row id using the key orderEntryId_processSeq_oprNo in
     * the caller's map. On a miss, all operation rows of that order entry's plan are loaded and
     * cached, and the result, or 0 when none matches, is cached too so the query runs once per
     * order entry. Both oprno and processseq must be non-null.
     */
    private static Long getWorkPlanId(Long orderentryid, String oprno, String processseq, Map<String, Long> workPlanIDMap) {
        String keyStr = orderentryid + "_" + processseq + "_" + oprno;

        if (workPlanIDMap.containsKey(keyStr)) {
            return workPlanIDMap.get(keyStr);
        }

        Long returnID = 0L;

        QFilter qfilter = new QFilter("mftentryseq", "=", orderentryid);
        DataSet ds = QueryServiceHelper.queryDataSet("mmc-createstockbybomutils-querytech", "sfc_manftech",
            "mftentryseq.id,oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno", new QFilter[]{qfilter}, "");
        while (ds.hasNext()) {
            Row arow = ds.next();
            Long id = arow.getLong("mftentryseq.id");
            String oprno2 = arow.getString("oprentryentity.oprno");
            String oprparent2 = arow.getString("oprentryentity.oprparent");
            workPlanIDMap.put((id + "_" + oprparent2 + "_" + oprno2), arow.getLong("oprentryentity.id"));

            if (oprno.equals(oprno2) && processseq.equals(oprparent2)) {
                returnID = arow.getLong("oprentryentity.id");
            }
        }
        ds.close();

        workPlanIDMap.put(keyStr, returnID);

        return returnID;
    }

    /**
     * Standard quantity for a stock entry from BOM data. A null BOM entry gives zero. The order
     * quantity is read from the baseqty of the object passed as manufactureOrder, and the unit
     * from the BOM entry or its material.
     */
    public static BigDecimal getStandQty(DynamicObject bomEntry, DynamicObject manufactureOrder, DynamicObject stockEntry) {

        if (bomEntry == null) {
            return BigDecimal.ZERO;
        }
        String qtyType = stockEntry.getString("qtytype");
        // 计算标准数量
        BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(ONEHUNDRED, 4, 4);
        BigDecimal orderQty = manufactureOrder.getBigDecimal("baseqty");
        BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");
        BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");
        DynamicObject entryunit = getEntryUnit(bomEntry, stockEntry.getDynamicObject("materialid"));
        return calculateStandQty(entryunit, qtyType, useratio, orderQty, qtynumerator, qtydenominator);
    }

    /**
     * Uses the BOM entry unit's precision, or 2 when there is no BOM entry, unit or precision, and
     * reads standard and scrap values from the stock entry.
     */
    public static BigDecimal getDemandQty(DynamicObject bomEntry, boolean isconsiderloss, DynamicObject stockEntry, String wastagerateformula) {
        int precision = 2;
        if (bomEntry != null && bomEntry.getDynamicObject("entryunit") != null) {
            precision = (bomEntry.getDynamicObject("entryunit").get("precision") == null ? 2 : bomEntry.getDynamicObject("entryunit").getInt("precision"));
        }
        // 计算常规需求数量
        BigDecimal standqty = stockEntry.getBigDecimal("standqty");
        BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
        BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
        return calculateDemadQty(precision, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);
    }

    /**
     * Precision-only variant that always rounds half-up. Under formula A a scraprate of exactly 1
     * makes the divide throw ArithmeticException, since this variant has no branch for that case.
     * Zero standard quantity still forces zero demand.
     */
    public static BigDecimal calculateDemadQty(int precision, boolean isconsiderloss, BigDecimal standqty, BigDecimal scraprate, BigDecimal fixscrap,
        String wastagerateformula) {
        BigDecimal demandQty;
        if (isconsiderloss) {
            if ("A".equals(wastagerateformula)) { // A:投料-损耗率
                demandQty = standqty.divide(BigDecimal.ONE.subtract(scraprate), precision, 4).add(fixscrap);
            } else if ("B".equals(wastagerateformula)) { // B:投料*(1+损耗率)
                demandQty = standqty.multiply(BigDecimal.ONE.add(scraprate)).add(fixscrap);
            } else {
                demandQty = standqty;// 需求数量
            }
        } else {
            demandQty = standqty;// 需求数量
        }
        if (standqty.compareTo(BigDecimal.ZERO) == 0) {
            demandQty = BigDecimal.ZERO;
        }
        demandQty = demandQty.setScale(precision, 4);

        return demandQty;
    }

    /**
     * Returns null when no code rule applies to the entity, stock and org.
     */
    public static String getAutoNumber(DynamicObject stock, String orgID, String entityType) {
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(entityType, stock, orgID);
        String number = null;
        if (codeRuleInfo != null) {
            number = CodeRuleServiceHelper.getNumber(codeRuleInfo, stock);
        }
        return number;
    }

    /**
     * Loads orders by id with only the needed fields, using a sub-entity type built from the field
     * set. Purchase-based orders load only bill number and status; others use
     * manufactureSelectProperties. A blank entity name or no ids gives an empty array, and any id
     * that is not numeric throws NumberFormatException.
     */
    public static DynamicObject[] getManufactureOrderByIds(String mftorder, String[] ids) {
        if (StringUtils.isBlank(mftorder) || ids == null || ids.length == 0) {
            return new DynamicObject[]{};
        }

        Set<String> selectFields = new HashSet<>();

        // 采购订单只取编号和状态
        if ("pm_om_purorderbill".equals(mftorder)) {
            selectFields.add("billno");
            selectFields.add("billstatus");
        } else {
            StringBuilder selectPro = manufactureSelectProperties();
            String[] keys = StringUtils.split(selectPro.toString(), ",");
            for (String key : keys) {
                if (StringUtils.isNotBlank(key)) {
                    selectFields.add(key);
                }
            }
        }

        MainEntityType subType = (MainEntityType)EntityMetadataCache.getSubDataEntityType(mftorder, selectFields);

        Long[] pkIds = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pkIds[i] = Long.parseLong(ids[i]);
        }

        return BusinessDataServiceHelper.load(pkIds, subType);
    }

    /**
     * 获取工艺路线工序分录
     *
     * @param processroute
     *            工艺路线
     * @param processseq
     *            工序序列
     * @param operationno
     *            工序
     * @return
     */
    public static DynamicObject getProcessEntry(DynamicObject processroute, String processseq, String operationno) {
        // Finds a route operation by process sequence (parent) and operation number. A route
        // already in the per-thread map is used directly. A key present with no object returns
        // null without querying. Otherwise the route is fetched from MsProcessRouteQueryHelper.
        // The first match is returned, or null.
        StringBuilder keys = new StringBuilder("pdm_route");
        keys.append("_").append(processroute.getPkValue());
        Map<String, Object> map = queryThreadLocal.get();
        if (map == null) {
            map = new HashMap<>();
            queryThreadLocal.set(map);
        }
        DynamicObject processrouteobj = null;
        Object data = map.get(keys.toString());
        if (data instanceof DynamicObject) {
            processrouteobj = (DynamicObject)data;
        } else {
            if (map.containsKey(keys.toString())) {
                return null;
            }
            processrouteobj = MsProcessRouteQueryHelper.getDataCacheByID(processroute.getPkValue());
        }

        if (processrouteobj == null) {
            return null;
        }

        DynamicObjectCollection processentrys = processrouteobj.getDynamicObjectCollection("processentry");
        for (DynamicObject processentry : processentrys) {
            if (StringUtils.equals(processentry.getString("parent"), processseq) && StringUtils.equals(processentry.getString("operationno"), operationno)) {
                return processentry;
            }
        }

        return null;
    }

    /**
     * Field list for loading a stock with its entries. Each order entity in the switch adds its
     * own extra fields, and an unrecognised name, including an empty string, adds none.
     */
    public static String selectStockProperties(String orderName) {
        StringBuilder selector = new StringBuilder(1550);

        selector.append(
            "supplier,configuredcode,tracknumber,id,billno,productid,billstatus,orderno,orderid,qty,baseqty,billauxqty,mftdeptorgid,orderentryid,baseunitid,unitid,");
        selector.append(
            "billauxunit,org,bomid,replaceno,modifytime,modifier,auxproperty,transactiontypeid,processroute,stockentry,stockentry.materialid,stockentry.qtytype,productmasterid,");

        switch (orderName) {
            case "om_mftorder":
                selector.append("planpreparetime,stockentry.workstation,stockentry.parententryid,stockentry.childbomid,");
                break;
            case "pom_mftorder":
                selector.append("stockentry.workstation,stockentry.parententryid,stockentry.childbomid,");
                break;
            case "pom_mroorder":
                selector.append("workcard,customer,project,");
                break;
            case "prop_mftorder":
                selector.append("programme,productline,stockentry.progentryid,");
                break;
        }

        selector.append(
            "stockentry.productqty,stockentry.useratio,stockentry.qtynumerator,stockentry.oprno,stockentry.processseq,stockentry.wipqty,");
        selector.append(
            "stockentry.qtydenominator,stockentry.fixscrap,stockentry.scraprate,stockentry.standqty,stockentry.demandqty,stockentry.actissueqty,stockentry.feedingqty,");
        selector.append("stockentry.rejectedqty,stockentry.scrapqty,stockentry.cansendqty,stockentry.unissueqty,stockentry.outsqty,stockentry.iscannegative,stockentry.operationdesc,");
        selector.append(
            "stockentry.wastagerateformula,stockentry.isbackflush,stockentry.useqty,stockentry.iskeypart,stockentry.issuemode,stockentry.isbomextend,stockentry.childauxpropertyid,");
        selector.append(
            "stockentry.materialid,stockentry.overissuecontrl,stockentry.issinhighlimit,stockentry.extraratioqty,stockentry.batchno,stockentry.considerminbatch,");
        selector.append(
            "stockentry.issinlowlimit,stockentry.lackraitioqty,stockentry.oprworkcenter,stockentry.warehouseid,stockentry.location,").append(
                "stockentry.bomentryid,stockentry.isstep,");
        selector.append(
            "stockentry.leadtimeunit,stockentry.leadtime,stockentry.demanddate,stockentry.materialunitid,stockentry.promaterentryid,stockentry.entryconfiguredcode,");
        selector.append("stockentry.outlocation,stockentry.lot,stockentry.rework,stockentry.sourcetype,stockentry.supplyorgid,stockentry.materielinv");
        return selector.toString();

    }

    /**
     * Always selects id, orderentryid and orderentryid.id. Work center, expand time and
     * manufacturing version of the order entry are added only when the entity referenced by the
     * stock's orderentryid field defines them. When orderentryid is not a basedata field, only the
     * three fixed items remain.
     */
    public static String selectStockHeadProp(String stockname) {
        StringBuilder selector = new StringBuilder(1550);
        selector.append("id,orderentryid,orderentryid.id");
        Map<String, String> propMap = new HashMap<String, String>(16);
        propMap.put("workcenter", "orderentryid.workcenter");
        propMap.put("expendbomtime", "orderentryid.expendbomtime");
        propMap.put("manuversion", "orderentryid.manuversion");

        MainEntityType stockEntityType = EntityMetadataCache.getDataEntityType(stockname);
        Map<String, IDataEntityProperty> propStockMap = stockEntityType.getAllFields();
        IDataEntityProperty orderentryidProp = propStockMap.get("orderentryid");
        BasedataProp orderBaseProp = null;
        Map<String, IDataEntityProperty> propOrderMap = null;
        if (orderentryidProp instanceof BasedataProp) {
            orderBaseProp = (BasedataProp)orderentryidProp;
            String entityID = orderBaseProp.getBaseEntityId();
            MainEntityType orderBaseType = EntityMetadataCache.getDataEntityType(entityID);
            propOrderMap = orderBaseType.getAllFields();
        }

        for (Map.Entry<String, String> propEntry : propMap.entrySet()) {
            String mftPropKey = propEntry.getKey();
            String mftPropVal = propEntry.getValue();
            if (propOrderMap != null && propOrderMap.containsKey(mftPropKey)) {
                selector.append(",");
                selector.append(mftPropVal);
            }
        }
        logger.info("selectStockHeadProp：" + selector);
        return selector.toString();

    }

    /**
     * Loads one stock by order id (compared as text, "0" when null) and order entry id (compared
     * as a long, 0 when null), with the order-specific field list for orderName.
     */
    public static DynamicObject getOrderStock(Object orderid, Object orderEntryid, String entityType, String orderName) {

        QFilter filter1 = new QFilter("orderid", "=", orderid == null ? "0" : orderid.toString());
        QFilter filter2 = new QFilter("orderentryid", "=", orderEntryid == null ? 0L : Long.parseLong(orderEntryid.toString()));
        return BusinessDataServiceHelper.loadSingle(entityType, selectStockProperties(orderName), new QFilter[]{filter1, filter2});

    }

    /**
     * Same lookup with only the common fields, since an empty order name adds no extras.
     */
    public static DynamicObject getOrderStock(Object orderid, Object orderEntryid, String entityType) {

        QFilter filter1 = new QFilter("orderid", "=", orderid == null ? "0" : orderid.toString());
        QFilter filter2 = new QFilter("orderentryid", "=", orderEntryid == null ? 0L : Long.parseLong(orderEntryid.toString()));
        return BusinessDataServiceHelper.loadSingle(entityType, selectStockProperties(""), new QFilter[]{filter1, filter2});

    }

    /**
     * Same filters as getOrderStock, but the caller supplies the field list.
     */
    public static DynamicObject getOrderStockBySelectProperties(Object orderid, Object orderEntryid, String entityType, String orderName,
        String selectProperties) {

        QFilter filter1 = new QFilter("orderid", "=", orderid == null ? "0" : orderid.toString());
        QFilter filter2 = new QFilter("orderentryid", "=", orderEntryid == null ? 0L : Long.parseLong(orderEntryid.toString()));
        return BusinessDataServiceHelper.loadSingle(entityType, selectProperties, new QFilter[]{filter1, filter2});

    }

    /**
     * Same filters with a caller-supplied field list.
     */
    public static DynamicObject getOrderStockBySelectProperties(Object orderid, Object orderEntryid, String entityType, String selectProperties) {

        QFilter filter1 = new QFilter("orderid", "=", orderid == null ? "0" : orderid.toString());
        QFilter filter2 = new QFilter("orderentryid", "=", orderEntryid == null ? 0L : Long.parseLong(orderEntryid.toString()));
        return BusinessDataServiceHelper.loadSingle(entityType, selectProperties, new QFilter[]{filter1, filter2});

    }

    /**
     * 根据工单操作删除组件清单
     *
     * @param orderEntryidSet
     * @param entityType
     */
    public static void deleteOrderStock(Set<Long> orderEntryidSet, String entityType) {
        // Deletes the stocks of the given order entries. If any of them is not in status A,
        // nothing is deleted and the bill numbers are reported in one exception. With no stocks
        // found the method returns quietly. The delete runs with rights checks, warnings and
        // interaction switched off, and a failed operation throws with the operation's error
        // details.
        String stockName = ResManager.loadKDString("组件清单", "MPDMMftGenStocksUtils_17", "bd-mpdm-common", new Object[0]);
        if ("pom_mrotool".equals(entityType)) {
            stockName = ResManager.loadKDString("检修工具清单", "MPDMMftGenStocksUtils_18", "bd-mpdm-common", new Object[0]);
        }
        QFilter filter = new QFilter("orderentryid", "in", orderEntryidSet);
        String selectProperties = "id,billno,billstatus";
        DataSet ds = QueryServiceHelper.queryDataSet("MMC-deleteOrderStock-QueryStocks", entityType, selectProperties, new QFilter[]{filter}, "");
        Set<Object> delStockIdtoOrderEntryIds = new HashSet<Object>(orderEntryidSet.size());

        List<String> stockBillno = new ArrayList<String>(16);
        while (ds.hasNext()) {
            Row arow = ds.next();
            delStockIdtoOrderEntryIds.add(arow.getLong("id"));
            if (!arow.getString("billstatus").equals("A")) {

                stockBillno.add(arow.getString("billno"));
            }
        }
        ds.close();
        if (stockBillno != null && stockBillno.size() > 0) {
            ErrorCode ec = new ErrorCode("save",
                String.format(ResManager.loadKDString("%1$s%2$s不是暂存状态。", "MPDMMftGenStocksUtils_26", "bd-mpdm-common", new Object[0]), stockName,
                    StringUtils.strip(stockBillno.toString(), "[]")));
            throw new KDBizException(ec, new Object[0]);
        }
        if (delStockIdtoOrderEntryIds.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        // 忽略无权表单
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        OperationResult executeOperate =
            OperationServiceHelper.executeOperate("delete", entityType, delStockIdtoOrderEntryIds.toArray(new Long[delStockIdtoOrderEntryIds.size()]), option);
        if (!executeOperate.isSuccess()) {
            throw new KDBizException(new ErrorCode("AutoGenerateStock3", String.format(
                ResManager.loadKDString("操作失败,自动删除%1$s异常：%2$s", "MPDMMftGenStocksUtils_23", "bd-mpdm-common", new Object[0]), stockName,
                OrderOpUtils.getErrDetail(executeOperate))), new Object[0]);
        }

    }

    /**
     * Loads a BOM once per thread under the key pdm_mftbom_<id>. A null result is stored too, so a
     * missing BOM is not queried again.
     */
    private static DynamicObject getBOMByID(String bomId) {
        logger.info("MftGenStocksUtils.getBOMByID" + bomId);
        StringBuilder keys = new StringBuilder("pdm_mftbom");
        keys.append("_").append(bomId);
        Map<String, Object> map = queryThreadLocal.get();
        if (map == null) {
            map = new HashMap<>();
            queryThreadLocal.set(map);
        }
        Object data = map.get(keys.toString());
        if (data instanceof DynamicObject) {
            return (DynamicObject)data;
        } else {
            if (map.containsKey(keys.toString())) {
                return null;
            } else {
                DynamicObject loadData = MsBomQueryHelper.getDataCacheByID(bomId);
                map.put(keys.toString(), loadData);
                return loadData;
            }
        }
    }

    /**
     * Matches entries by comparing keys as text. A null BOM returns null, and so does an id with
     * no match.
     */
    private static DynamicObject getBOMEntryByEntryID(DynamicObject bom, Long entryid) {
        if (bom != null) {
            DynamicObjectCollection bomentrys = bom.getDynamicObjectCollection("entry");
            for (DynamicObject bomentry : bomentrys) {
                if (StringUtils.equals(bomentry.getPkValue().toString(), String.valueOf(entryid))) {
                    return bomentry;
                }
            }
        }
        return null;
    }

    /**
     * 获取BOM分配
     * 
     * @param bomId
     * @return
     */
    public static DynamicObject getPromater(Object bomId, Long processroteid) {
        // Returns the process-material allocation for a BOM and route, cached per thread under
        // pdm_promaterdtb_<bom>_<route>, null results included. A null BOM id or a null or zero
        // route id returns null. The returned object is shared, so changes made to it by
        // getPromaterResult stay visible on later calls.
        if (bomId == null || processroteid == null || processroteid == 0L) {
            return null;
        }
        StringBuilder keys = new StringBuilder("pdm_promaterdtb");
        keys.append("_").append(bomId);
        keys.append("_").append(processroteid);
        Map<String, Object> map = queryThreadLocal.get();
        if (map == null) {
            map = new HashMap<>(16);
            queryThreadLocal.set(map);
        }
        Object data = map.get(keys.toString());
        if (data instanceof DynamicObject) {
            return (DynamicObject)data;
        } else {
            if (map.containsKey(keys.toString())) {
                return null;
            } else {
                DynamicObject loadData = MsProMaterdtbQueryHelper.getRoutMaterialDtbFromCache(Long.valueOf(bomId.toString()), processroteid);
                map.put(keys.toString(), loadData);
                return loadData;
            }
        }

    }

    /**
     * Field list for BOM queries: header, entry, stepped quantity, setup and date sub-entries.
     */
    public static String selectBOMPropertites() {
        StringBuilder string = new StringBuilder(
            "replaceno,type,status,enable,iscoproduct,version,createorg,material,material.masterid,material.materialattr,id,number,entry,entry.seq,entry.entrymaterial,entry.entrymaterialattr,entry.entryunit,entry.entryunit.id,entry.entryunit.precision,entry.entryqtytype,entry.entryqtynumerator,");
        string.append(
            "entry.entryqtydenominator,entry.entryfixscrap,entry.entryscraprate,entry.entryremark,entry.entryleadtime,entry.entryoutlocation,entry.entryreplaceplan,entry.reppriority,entry.entryisreplaceplanmm,entry.entryisreplace,");
        string.append(
            "entry.entrytimeunit,entry.entrysupplyorg,entry.entrysupplymode,entry.entrywarehouse,entry.entryiskey,entry.entrylocation,entry.entryisbackflush,entry.entryprocessseq,entry.entryoperationnumber,entry.entryissuemode,entry.entryisbulkmaterial,entry.entryisstockalloc,entry.entryversion,");
        string.append(
            "entry.entryauxproperty,entry.qtyentry,qtyentry.qtyentrymaterial,entry.entryisjumplevel,entry.entryownertype,entry.entryoutorg,entry.entryoutwarehouse,entry.entryvaliddate,entry.entryinvaliddate,entry.entryecn,entry.entryecn.id,entry.entryecn.number,entry.entryecn.invaliddate,entry.entryecn.validdate,entry.entryowner,");
        string.append(
            "qtyentry.qtyentrybatchstartqty,qtyentry.qtyentrybatchendqty,qtyentry.qtyentryqtynumerator,qtyentry.qtyentryqtydenominator,qtyentry.qtyentryisstepfix,qtyentry.qtyentryfixscrap,qtyentry.qtyentryscraprate,entry.setupentry,setupentry.setupentrysetuplocation,");
        string.append("setupentry.setupentryremark,setupentry.setupentryqty,entry.dateentry,dateentry.dateentrymaterial,dateentry.dateentryvaliddate,");
        string.append("dateentry.dateentryinvaliddate,entry.entryconfiguredcode");
        return string.toString();

    }

    /**
     * 获得需求日期
     * 
     * @param mtfOrg
     * @param planbegintime
     * @param stockEntry
     * @param planendtime
     * @return Date
     */
    static Date getDemandDate(DynamicObject mtfOrg, Date planbegintime, DynamicObject stockEntry, Date planendtime) {

        // Demand date = plan begin time plus lead time in whole days, moved to a working day by
        // the org's calendar. A calendar result of null falls back to the begin time, and a result
        // later than the plan end is capped at the end. Begin day 1 with lead time 3 gives day 4;
        // if the calendar answers day 5 and the end is day 4, the result is day 4. Both times must
        // be set.
        BigDecimal leadtime = stockEntry.getBigDecimal("leadtime");

        Map<String, Object> map = demandDateThreadLocal.get();
        if (map == null) {
            map = new HashMap<String, Object>();
            demandDateThreadLocal.set(map);
        }

        StringBuilder keys = new StringBuilder();
        if (mtfOrg != null) {
            keys.append(mtfOrg.getPkValue());
        }
        if (planbegintime != null) {
            keys.append("##");
            keys.append(planbegintime.getTime());
        }
        if (leadtime != null) {
            keys.append("##");
            keys.append(leadtime.toString());
        }
        if (planendtime != null) {
            keys.append("##");
            keys.append(planendtime.getTime());
        }
        // 若已缓存，则直接返回
        if (map.get(keys.toString()) != null) {

            return (Date)map.get(keys.toString());
        }

        Calendar c = Calendar.getInstance();
        c.setTime(planbegintime);
        if (leadtime != null) {
            c.add(Calendar.DATE, leadtime.intValue()); // 日期加上提前期天数
        }
        Date replanbegintime = c.getTime();

        logger.info("----------------------------获取工作日历开始---------------------------------");
        Long startdate = System.currentTimeMillis();

        Map<String, Date> calendarInfoMap = new HashMap<String, Date>(16);
        replanbegintime = CalendarUtils.getRecentleWorkDateNew(mtfOrg, replanbegintime, calendarInfoMap); // 得到工作日
        if (replanbegintime == null) {
            replanbegintime = planbegintime;
        } else if (replanbegintime.after(planendtime)) {
            replanbegintime = planendtime;
        }

        Long enddate = (System.currentTimeMillis() - startdate);
        logger.info("----------------------------获取工作日历结束,耗时：" + enddate + "ms---------------------------------");
        map.put(keys.toString(), replanbegintime);
        return replanbegintime;
    }

    /**
     * 领料单明细更新:工序信息及需求日期
     * 
     * @param stockBillEntry
     * @param load
     */
    public static void updateMftStockEntry(DynamicObject stockBillEntry, DynamicObject load) {
        // Copies operation data from a loaded process plan onto one issue entry and recomputes its
        // demand date. Only entries with a positive sendable quantity are touched. Rows match on
        // operation number and on process sequence compared as integers, so "0010" matches "10",
        // except for prop_manftech plans, which skip the sequence check. When several rows match,
        // the last one wins.
        String name = load.getDataEntityType().getName();
        DynamicObjectCollection workPlanEntrys = load.getDynamicObjectCollection("oprentryentity");
        BigDecimal cansendqty = stockBillEntry.getBigDecimal("cansendqty");
        if (cansendqty.compareTo(BigDecimal.ZERO) > 0) {
            for (DynamicObject workPlanEntry : workPlanEntrys) {
                String seqStr = stockBillEntry.getString("processseq");// 领料单工序序号
                int seqInt = NumberUtils.toInt(seqStr);
                String oprparent = workPlanEntry.getString("oprparent");// 结构上工序序号
                boolean isProcessSeq = false;
                if ("prop_manftech".equals(name)) {// 商业策划不比较工序序号
                    isProcessSeq = true;
                } else {
                    // A process sequence that is not numeric on the entry counts as 0; one on the
                    // plan row makes parseInt throw NumberFormatException.
                    isProcessSeq = !oprparent.isEmpty() && Integer.parseInt(oprparent) == seqInt;
                }
                if (!oprparent.isEmpty() && isProcessSeq && StringUtils.equals(workPlanEntry.getString("oprno"), stockBillEntry.getString("oprno"))) {
                    stockBillEntry.set("oprno", workPlanEntry.get("oprno"));// 工序号
                    stockBillEntry.set("processseq", workPlanEntry.get("oprparent"));// 工序序号
                    stockBillEntry.set("oprworkcenter", workPlanEntry.get("oprworkcenter"));// 工作中心
                    stockBillEntry.set("machiningtype", workPlanEntry.get("machiningtype"));// 加工方式
                    // The supplier is written only when the entry type has an outsupplier
                    // property.
                    if (stockBillEntry.containsProperty("outsupplier")) {
                        stockBillEntry.set("outsupplier", workPlanEntry.get("supplier"));// 供应商
                    }
                    // 工序可能会为空
                    stockBillEntry.set("workprocedureid", workPlanEntry.get("oproperation"));// 工序
                    stockBillEntry.set("workstation", workPlanEntry.get("workstation"));// 工位
                    stockBillEntry.set("operationdesc", workPlanEntry.get("oprdescription"));// 工序说明
                    if ("sfc_manftech".equals(name)) {
                        stockBillEntry.set("beginworkbf", workPlanEntry.get("beginworkbf"));// 是否开工报工
                    }
                    // 重新计算需求日期
                    BigDecimal leadTime = stockBillEntry.getBigDecimal("leadtime");
                    Calendar c = Calendar.getInstance();
                    c.setTime(workPlanEntry.getDate("oprplanbegintime"));
                    c.add(Calendar.DATE, leadTime.intValue());
                    // 领料不能晚于该工序结束时间
                    Date planFinishTime = workPlanEntry.getDate("oprplanfinishtime");
                    // The date is the operation's planned start plus lead time days, capped at its
                    // planned finish. A start on day 1 with 5 days' lead and a finish on day 4
                    // gives day 4.
                    stockBillEntry.set("demanddate", c.getTime().getTime() > planFinishTime.getTime() ? planFinishTime : c.getTime());// 需求日期
                }
            }
        }
    }

    /**
     * Field list for loading process plans with their operation and process-sequence rows,
     * covering every field updateMftStockEntry reads.
     */
    public static StringBuilder manftechSelectProperties() {
        StringBuilder selectPro = new StringBuilder();
        selectPro.append(
            "id,mftentryseq,oprentryentity,oprentryentity.oprno,oprentryentity.oprparent,oprentryentity.oprworkcenter,");
        selectPro.append(
            "oprentryentity.oprplanbegintime,oprentryentity.oprplanfinishtime,oprentryentity.machiningtype,oprentryentity.supplier,oprentryentity.oproperation,oprentryentity.workstation,oprentryentity.oprdescription,oprentryentity.beginworkbf,");
        selectPro.append("proentryentity,proentryentity.processseq,proentryentity.processseqtype");
        return selectPro;
    }

    /**
     * Delegates to CreateStockUtils with no preloaded base data.
     */
    public static void setStockEntryWarehouse(DynamicObject mtfOrg, DynamicObject stockEntry, DynamicObject orderEntry) {
        CreateStockUtils.setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, null);
    }

    public static void setStockEntryWarehouse(DynamicObject mtfOrg, DynamicObject stockEntry, DynamicObject orderEntry, OrderBaseData baseData) {
        CreateStockUtils.setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
    }

    /**
     * 单位转换-单位换算
     *
     * @param materialId
     * @param srcUnitId
     * @param desUnitId
     * @return
     */
    public static BigDecimal getUnitRateConvert(Long materialId, Long srcUnitId, Long desUnitId) {
        // Rate for converting a material quantity from one unit to another. A missing argument
        // gives 0 and identical units give 1. Otherwise numerator ÷ denominator is taken from the
        // material's conversion, to the target unit's precision and rounding: 1/3 at two places
        // half-up is 0.33. A missing conversion, a zero denominator or an ArithmeticException
        // gives 0. Any other exception becomes a KDBizException carrying the three ids.
        String resStr = "单位转换 ---单位换算-参数 源单位id:%1$s 目标单位id:%2$s 物料id：%3$s";
        String message = String.format(ResManager.loadKDString(resStr, "MPDMMftGenStocksUtils_14", "bd-mpdm-common", new Object[0]), srcUnitId, desUnitId,
            materialId);
        BigDecimal unitRate = null;
        if (materialId != null && srcUnitId != null && desUnitId != null) {
            if (srcUnitId.longValue() == desUnitId.longValue()) {
                unitRate = BigDecimal.ONE;
            } else {
                DynamicObject muConv = null;
                // The target unit and its rounding mode are read before the try block, so a
                // failure there is not caught by the handlers below.
                DynamicObject measureUnits = BusinessDataServiceHelper.loadSingleFromCache(desUnitId, "bd_measureunits");
                // 获取舍入规则
                int type = getUnitPrecisionAccount(measureUnits);

                try {
                    muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);

                    if (muConv != null && muConv.getInt("denominator") != 0) {
                        BigDecimal numerator = muConv.getBigDecimal("numerator");
                        BigDecimal denominator = muConv.getBigDecimal("denominator");
                        unitRate = numerator.divide(denominator, measureUnits.getInt("precision"), type);
                    }
                } catch (ArithmeticException e) {
                    // 换算异常时按零返回
                } catch (Exception e) {
                    // 获取算法方式以及算法错误，不允许返回0值
                    throw new KDBizException(message);
                }
            }
        } else {
            unitRate = BigDecimal.ZERO;
        }

        if (unitRate == null) {
            unitRate = BigDecimal.ZERO;
        }

        return unitRate;
    }

    /**
     * 计账精度得到舍入方式
     *
     * @param measureUnits
     * @return
     */
    public static int getUnitPrecisionAccount(DynamicObject measureUnits) {

        // Same mapping as getRoundType, but unknown codes default to half-up. A null
        // precisionaccount throws NullPointerException in the switch.
        String precisionAccount = measureUnits.getString("precisionaccount");
        int type = 4;
        switch (precisionAccount) {
            case "1": // 四舍五入
                type = 4;
                break;
            case "2": // 舍位
                type = 1;
                break;
            case "3": // 进位
                type = 0;
                break;
            default:
                type = 4;
                break;
        }
        return type;
    }

    public static String getErrByRes(ConvertOperationResult pushResult) {

        // Appends the failure message of every source bill that did not fully succeed to the
        // overall message, with no separators.
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isFullSuccess()) {
                errMessage.append(billReport.getFailMessage());
            }
        }
        return errMessage.toString();
    }

    /**
     * Shows the order entry's plan, task, business and pick statuses as one slash-joined text. The
     * order is reloaded by the entry id from the entity EntityNameUtils derives from the stock
     * name. A stock without an order entry, or an order that cannot be found, changes nothing.
     */
    public static void setOrderStatus(IDataModel model, IFormView view) {
        String stockName = model.getDataEntityType().getName();
        DynamicObject orderEntry = (DynamicObject)model.getValue("orderentryid");
        if (orderEntry == null) {
            return;
        }
        DynamicObject orderEntry1 = null;
        // 状态从工单上取
        QFilter closestatus = new QFilter("treeentryentity.id", "=", orderEntry.getPkValue());
        DynamicObject manuorder = BusinessDataServiceHelper.loadSingle(EntityNameUtils.getEntityName(1, 0, stockName),
            "id,name,billno,treeentryentity,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pickstatus",
            new QFilter[]{closestatus});
        if (manuorder != null) {
            orderEntry1 = getManuEntryByEntryID(manuorder, orderEntry.getPkValue().toString());
        }
        if (orderEntry1 != null) {
            String planstatus = orderEntry1.get("planstatus") == null ? "" : orderEntry1.getString("planstatus");
            String taskstatus = orderEntry1.get("taskstatus") == null ? "" : orderEntry1.getString("taskstatus");
            String bizstatus = orderEntry1.get("bizstatus") == null ? "" : orderEntry1.getString("bizstatus");
            String pickstatus = orderEntry1.get("pickstatus") == null ? "" : orderEntry1.getString("pickstatus");
            planstatus = ManuBillPlanStatusEnum.getName(planstatus);
            taskstatus = ManuBillTaskStatusEnum.getName(taskstatus);
            bizstatus = ManuBillBizStatusEnum.getName(bizstatus);
            pickstatus = ManuBillPickStatusEnum.getName(pickstatus);
            model.setValue("orderstatus", planstatus + "/" + taskstatus + "/" + bizstatus + "/" + pickstatus);
            // Marking the data unchanged after writing the display-only status keeps the form from
            // treating the status text as an edit.
            view.getModel().setDataChanged(false);
        }
    }

    /**
     * 获取OM订单数量，按线程缓存
     *
     * @param orderEntryId
     * @return
     */
    private static Map<String, Object> getOmOrderQtyMap(Object orderEntryId) {
        // Returns invbaseqty, baseqty and returnbaseqty for a purchase order entry, cached per
        // thread by the id as text. The id must be numeric text or a number, since it is parsed
        // with Long.valueOf.
        String orderKeys = String.valueOf(orderEntryId);
        Map<String, Map<String, Object>> orderQtyDataMap = omOrderQtyThreadLocal.get();
        if (orderQtyDataMap == null) {
            orderQtyDataMap = new HashMap<>();
            omOrderQtyThreadLocal.set(orderQtyDataMap);
        }
        Map<String, Object> dataMap = orderQtyDataMap.get(orderKeys);
        // 获取缓存，若缓存命中，则取数并返回
        if (dataMap != null && !dataMap.isEmpty()) {
            return dataMap;
        }
        QFilter filter = new QFilter("billentry.id", "=", Long.valueOf(orderEntryId.toString()));
        dataMap = new HashMap<>(16);

        // billentry.invbaseqty invbaseqty 入库基本数量 ；billentry.baseqty baseqty 采购基本数量；billentry.returnbaseqty returnbaseqty 退货基本数量
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MPDMMftGenStocksUtils-getOmOrderQtyMap", "pm_om_purorderbill",
            "billentry.invbaseqty invbaseqty ,billentry.baseqty baseqty,billentry.returnbaseqty returnbaseqty  ", new QFilter[]{filter}, "")) {
            // Should several rows come back, the values of the last one are kept.
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                dataMap.put("invbaseqty", dsRow.getBigDecimal("invbaseqty"));
                dataMap.put("baseqty", dsRow.getBigDecimal("baseqty"));
                dataMap.put("returnbaseqty", dsRow.getBigDecimal("returnbaseqty"));
            }
        }
        // 放入缓存中
        orderQtyDataMap.put(orderKeys, dataMap);
        return dataMap;
    }

    /**
     * Usage ratio of a parent row used to scale its children. It uses nallocatqty/nallocatqtydeno,
     * falling back to nallocatmole/nallocatdeno when the quantity is zero, to four places half-up.
     * A quantity of 0 with mole 3 and denominator 2 gives 1.5. A missing parent or a zero ratio
     * gives 1, so the child keeps its own numerator.
     */
    private static BigDecimal getparentQty(DynamicObjectCollection notallocatentrys, Long parentPKID) {
        BigDecimal returnValue = null;
        for (DynamicObject notallocatentry : notallocatentrys) {
            Long pkid = notallocatentry.getLong("id");
            if (!pkid.equals(parentPKID)) {
                continue;
            }
            // 组件用量
            BigDecimal dtballocatqty = notallocatentry.getBigDecimal("nallocatqty");
            // 组件用量分母
            BigDecimal dtballocatqtydeno = notallocatentry.getBigDecimal("nallocatqtydeno");
            if (dtballocatqty.compareTo(BigDecimal.ZERO) == 0) {
                dtballocatqty = notallocatentry.getBigDecimal("nallocatmole");
                dtballocatqtydeno = notallocatentry.getBigDecimal("nallocatdeno");
            }
            returnValue = dtballocatqty.divide(dtballocatqtydeno, 4, 4);
            break;
        }
        if (returnValue == null || returnValue.compareTo(BigDecimal.ZERO) == 0) {
            returnValue = BigDecimal.ONE;
        }
        return returnValue;
    }

    /**
     * Chooses where a held jump row is inserted. If some result row belongs to a BOM whose product
     * is this row's material, the row goes before it. Otherwise, if some result row's material is
     * this row's BOM product, it goes right after that row. Otherwise it goes to the front (0). A
     * row without an entry material gives −1, which the caller appends.
     */
    private static int getChildIndex(List<Promater> resultList, Promater tpromater) {
        DynamicObject bomEntryMaterial = tpromater.getBomEntry().getDynamicObject("entrymaterial");
        if (bomEntryMaterial == null) {
            return -1;
        }

        int size = resultList.size();
        for (int i = 0; i < size; i++) {
            Promater listPromater = resultList.get(i);
            DynamicObject listBomEntry = listPromater.getBomEntry();
            Object bomObj = listBomEntry.getParent();
            if (bomObj == null) {
                continue;
            }
            DynamicObject material = ((DynamicObject)bomObj).getDynamicObject("material");
            if (material.getPkValue().equals(bomEntryMaterial.getPkValue())) {
                return i;
            }
        }

        Object bomObj = tpromater.getBomEntry().getParent();
        // 若parent是主件，其插入主件的子项后
        if (bomObj != null) {
            DynamicObject material = ((DynamicObject)bomObj).getDynamicObject("material");
            for (int i = 0; i < size; i++) {
                Promater listPromater = resultList.get(i);
                bomEntryMaterial = listPromater.getBomEntry().getDynamicObject("entrymaterial");
                if (material.getPkValue().equals(bomEntryMaterial.getPkValue())) {
                    return i + 1;
                }
            }
        }

        return 0;

    }

    /**
     * 判断是否自由分配.
     *
     * @return true/false
     */
    private static boolean isFreeDistribut(DynamicObject promater) {
        // Free distribution is marked by distribut code 1001; other codes are treated as fixed
        // distribution.
        return "1001".equals(promater.getString("distribut"));
    }

    /**
     * True when the allocation has rows from a BOM other than its own that carry a BOM entry id.
     * For unallocated rows this applies only to rows that are jump-level or carry a quantity, and
     * jump-level rows count even without an entry id. The allocation's bom must be set.
     */
    private static boolean checkExistXN(DynamicObject promater) {
        // 若用量不为零,则显示跳层件信息；
        DynamicObjectCollection dtbmaterentrys = promater.getDynamicObjectCollection("dtbmaterentry");
        DynamicObjectCollection notallocatentrys = promater.getDynamicObjectCollection("notallocatentry");

        Long mainBomid = promater.getDynamicObject("bom").getLong("id");
        for (DynamicObject dtbmaterentry : dtbmaterentrys) {

            // 跳层bomid与主bomid相同则不处理
            Long bomID = dtbmaterentry.getLong("dtballocatbomid");
            if (mainBomid.equals(bomID)) {
                continue;
            }
            Long bomennryID = dtbmaterentry.getLong("dtballocatbomentryid");
            if (bomennryID == null || bomennryID.equals(0L)) {
                continue;
            }

            return true;
        }

        for (DynamicObject notallocatentry : notallocatentrys) {

            // 跳层bomid与主bomid相同则不处理
            Long bomID = notallocatentry.getLong("nallocatbomid");
            if (mainBomid.equals(bomID)) {
                continue;
            }
            boolean nallocatisjumplevel = notallocatentry.getBoolean("nallocatisjumplevel");
            if (nallocatisjumplevel) {
                return true;
            }
            BigDecimal dtballocatqty = notallocatentry.getBigDecimal("nallocatqty");
            if (dtballocatqty.compareTo(BigDecimal.ZERO) != 0) {
                Long bomennryID = notallocatentry.getLong("nallocatbomentryid");
                if (bomennryID == null || bomennryID.equals(0L)) {
                    continue;
                }

                return true;
            }
        }
        return false;

    }

    /**
     * Expands the main BOM through CreateStockByBomUtils with expand type E, then reads the
     * expanded rows from the shared mmc-fmm-bomsearch cache. Each jump row whose BOM entry exists
     * and is valid at the expand time becomes a Promater on the first operation. Its usage and
     * quantity type come from the expansion, and it is appended to resultList, which is also
     * returned.
     */
    private static List<Promater> getBomJumpData(String mainBomId, DynamicObject orderEntry, List<Promater> resultList, DynamicObject workprocedure,
        DynamicObject processroute) {
        JSONArray filterArray = new JSONArray(16);
        Date expandtime = orderEntry.getDate("expendbomtime");
        String bomExpandType = "E";

        Long routeId = 0L;
        if (processroute != null) {
            routeId = (Long)processroute.getPkValue();
        }

        JSONObject jsobject =
            CreateStockByBomUtils.getBomFilterJsonType(Long.valueOf(mainBomId), orderEntry.getBigDecimal("qty"), expandtime, bomExpandType, routeId);
        filterArray.add(jsobject);

        String result = CreateStockByBomUtils.getQueryDataRes(filterArray.toString());
        // The service answer is checked only for the text true before the cache is read.
        if (result.indexOf("true") >= 0) {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
            String res = (String)cache.get(CreateStockByBomUtils.getBomFilterStrType(Long.valueOf(mainBomId), orderEntry.getBigDecimal("qty"), expandtime,
                bomExpandType, routeId));
            JSONArray resArray = JSONArray.parseArray(res);

            if (resArray != null) {
                for (int i = 0; i < resArray.size(); i++) {
                    JSONObject resJson = (JSONObject)resArray.get(i);

                    BomBaseData bomdata = CreateStockByBomUtils.getBomBaseData(resJson);

                    if (bomdata.getIsJump()) {
                        Long bomID = bomdata.getBomId();
                        Long bomentryID = bomdata.getBomEntryId();

                        Promater tpromater = new Promater();
                        DynamicObject bom = getBOMByID(String.valueOf(bomID));
                        DynamicObject bomEntryOld = getBOMEntryByEntryID(bom, bomentryID);
                        if (bomEntryOld != null) {

                            DynamicObject bomEntry = cloneBomEntry(bomEntryOld);
                            // 增加判断物料分配是否有效
                            Date entryvaliddate = bomEntry.getDate(ENTRYVALIDDATE2);
                            Date entryinvaliddate = bomEntry.getDate(ENTRYINVALIDDATE2);
                            // The validity check excludes both the valid date and the invalid
                            // date, as in getAllocatRes.
                            if (expandtime.compareTo(entryvaliddate) <= 0 || expandtime.compareTo(entryinvaliddate) >= 0) {
                                continue;
                            }
                            bomEntry.set(ENTRYQTYNUMERATOR, bomdata.getQtynumerator());
                            bomEntry.set(ENTRYQTYDENOMINATOR, bomdata.getQtydenominator());
                            bomEntry.set(ENTRYQTYTYPE, bomdata.getQtytype());
                            bomEntry.setParent(bom);

                            tpromater.setOprno(workprocedure.getString("operationno"));
                            tpromater.setProcessseq(workprocedure.getString("processseq"));
                            tpromater.setMachiningtype(workprocedure.getString("machtype"));
                            tpromater.setWorkprocedure(workprocedure.getDynamicObject("operationnum"));
                            tpromater.setPromaterEntryid(0L);
                            tpromater.setBomEntry(bomEntry);
                            tpromater.setJumplevel(true);
                            // 增加工序分配中的工序号，工序内码等,方便分录重新赋值
                            String processseq = tpromater.getProcessseq();
                            if (!StringUtils.isEmpty(processseq) && processroute != null && tpromater.getOprno() != null) {
                                DynamicObject processEntry = getProcessEntry(processroute, processseq, tpromater.getOprno());
                                if (processEntry != null) {
                                    tpromater.setWorkcenter(processEntry.getDynamicObject("workcenter"));
                                    tpromater.setOutsupply(processEntry.getDynamicObject("supplier"));
                                }
                            }
                            resultList.add(tpromater);
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 工单交易类型中勾选了bom跳层则返回true,没有勾选则返回false
     * 
     * @param orderEntry
     * @return
     */
    public static boolean isShowJumpFromOrder(DynamicObject orderEntry) {
        // Reads the transaction type from the entry's parent order. An entry without an order
        // parent, or a null entry, returns false.
        if (orderEntry == null) {
            return false;
        }
        Object parent = orderEntry.getParent();
        if (parent instanceof DynamicObject) {
            DynamicObject order = (DynamicObject)parent;
            DynamicObject transactionType = order.getDynamicObject("transactiontype");
            return CreateStockByBomUtils.isShowJump(transactionType);
        } else {
            return false;
        }
    }

    /**
     * 按工单分录批量计算组件清单已使用量。
     * 
     * @param orderEntryIdList
     * @param productiondomain
     */
    public static void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList, String productiondomain) {
        // The order entity is taken from the production domain, unlike the overload that is fixed
        // to pom_mftorder.
        String orderName = GetEntityNameHelper.getOrderEntityName(productiondomain);
        StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, orderName);
    }

}
