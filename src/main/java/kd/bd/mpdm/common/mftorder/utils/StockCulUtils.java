/*
 * Computes the consumption quantity and work-in-process quantity of stock-preparation entries
 * linked to source order entries, and offers helpers that compare substitute materials and reduce
 * substitution ratios. batchCulUseQtyByOrderEntryId loads the preparation bills for the given
 * order entry ids and passes each entry to culUseQty. culUseQty picks method A, B or C from the
 * transaction type's deduction and isprocedure values. Only bills whose values changed are saved,
 * in one batch. Order quantities and routing objects are cached per thread in two ThreadLocal maps
 * keyed by entry id plus order name, and the batch method clears them before and after its loop.
 * The substitution helpers build comparison keys from the material master id, aux property and BOM
 * version, as switched by the configuration map that getRepConfigSet returns.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 消耗量计算工具类
 */
public class StockCulUtils {
    /**
     * Filter field for the order's tree entry id, shared by getOrderQtyMap and
     * getOrderBizStatusMap.
     */
    private static final String TREEENTRYENTITYID = "treeentryentity.id";

    /**
     * orderQty
     */
    private static final ThreadLocal<Map<String, Map<String, Object>>> orderQtyThreadLocal = new ThreadLocal<>();

    /**
     * 工艺路线
     */
    private static final ThreadLocal<Map<String, DynamicObject>> manuftechThreadLocal = new ThreadLocal<>();

    /**
     * 默认构造
     */
    private StockCulUtils() {
        super();
    }


    /**
     * 移除当前线程中缓存的订单数量、工艺路线及组件清单生成的查询数据
     */
    static void removeThreadLocal() {
        // Clears both local caches and the query cache of MPDMMftGenStocksUtils. The method is
        // package-private, so other classes in this package can also reset the thread state.
        orderQtyThreadLocal.remove();
        manuftechThreadLocal.remove();
        MPDMMftGenStocksUtils.removeQueryThreadLocal();
    }

    /**
     * 方法注释说明 :依据来源单据分录id计算关联备料单据上的在制量与消耗量
     *
     * @param orderEntryIdList 即将参与计算的来源分录ID集合
     * @param orderName 来源单据标识
     */

    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList, String orderName) {
        // Drops anything cached by an earlier call on the same thread, so quantities from a
        // previous run are not reused.
        removeThreadLocal();
        QFilter qf = new QFilter("orderentryid", "in", orderEntryIdList);
        // The entity name comes from EntityNameUtils with (0, 1, orderName). Only the listed
        // fields are loaded, so any field read below must stay in this list.
        DynamicObject[] stockDymList = BusinessDataServiceHelper.load(
                EntityNameUtils.getEntityName(0,
                        1, orderName),
                "transactiontypeid,orderentryid,baseqty,stockentry,stockentry.demandqty," +
                        "stockentry.wipqty,stockentry.useqty,stockentry.iscannegative,stockentry.qtytype," +
                        "stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,stockentry.processseq," +
                        "stockentry.oprno,stockentry.materialunitid", new QFilter[] {qf});
        if (stockDymList == null) {
            return;
        }
        //获取每个来源订单的数据状态
        Map<Long, String> orderBizStatusMap = new HashMap<>(16);
        // Purchase-type orders (pm_om_purorderbill) skip the status lookup. The map stays empty
        // and the status check in the loop is bypassed for them.
        if (!"pm_om_purorderbill".equals(orderName)) {
            orderBizStatusMap = StockCulUtils.getOrderBizStatusMap(orderEntryIdList, orderName);
        }
        List<DynamicObject> updateStockDymList = new ArrayList<>(orderEntryIdList.size());
        // Ensures a bill is added to the save list once, even when several of its entries change.
        Set<Long> updateStockIDSet = new HashSet<>(orderEntryIdList.size());
        // Memoizes full transaction type data per id for the length of this call.
        Map<Long, DynamicObject> transactionTypeMap = new HashMap<>(16);
        for (int i = 0; i < stockDymList.length; i++) {
            DynamicObject stockDy = stockDymList[i];
            Long orderEntryId = (Long) stockDy.getDynamicObject("orderentryid").getPkValue();
            String orderBizStatus = orderBizStatusMap.get(orderEntryId);
            // Skips bills whose order entry has no status row or has status "C". This holds only
            // for non-purchase orders.
            if (!"pm_om_purorderbill".equals(orderName)
                    && (orderBizStatus == null || "C".equals(orderBizStatus))) {
                continue;
            }
            DynamicObjectCollection stockEntryDym = stockDy.getDynamicObjectCollection("stockentry");
            // A bill without preparation entries has nothing to recalculate.
            if (stockEntryDym == null || stockEntryDym.isEmpty()) {
                continue;
            }
            for (int j = 0; j < stockEntryDym.size(); j++) {
                DynamicObject stockEntry = stockEntryDym.get(j);
                //已领量
                BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
                //补料量
                BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");
                //退料量
                BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");
                //原在制量
                BigDecimal oldwipqty = stockEntry.getBigDecimal("wipqty");
                //原消耗量
                BigDecimal olduseqty = stockEntry.getBigDecimal("useqty");
                //已出量（在制量+消耗量）
                BigDecimal outsQty = actissueQty.add(feedingQty).subtract(rejectedQty);
                //判断原在制量是否已为空
                if (oldwipqty == null) {
                    // Defaulting to zero lets the change comparison below work when a value was
                    // never set.
                    oldwipqty = BigDecimal.ZERO;
                }
                if (olduseqty == null) {
                    olduseqty = BigDecimal.ZERO;
                }
                DynamicObject transactionType = stockDymList[i].getDynamicObject("transactiontypeid");
                // For non-purchase orders, the loaded reference is replaced by the full
                // transaction type from TransactionTypeQueryHelper. This supplies the deduction
                // and isprocedure fields read by culUseQty. Purchase orders use the loaded
                // reference as is.
                if (!"pm_om_purorderbill".equals(orderName)) {
                    Long transID = transactionType.getLong("id");
                    transactionType = transactionTypeMap.get(transID);
                    if (transactionType == null) {
                        transactionType = TransactionTypeQueryHelper.getDataCacheByID(transID);
                        transactionTypeMap.put(transID, transactionType);
                    }
                }
                //消耗量计算
                BigDecimal useQty = StockCulUtils.culUseQty(stockEntry,
                        stockDymList[i].getDynamicObject("orderentryid").getPkValue(),
                        transactionType, orderName);
                //在制量=已出量-消耗量
                BigDecimal newWipQty = outsQty.subtract(useQty);
                //新在制量 与原在制量不一致时 用来更新
                if (oldwipqty.compareTo(newWipQty) != 0 || olduseqty.compareTo(useQty) != 0) {
                    stockEntry.set("wipqty", newWipQty);
                    stockEntry.set("useqty", useQty);
                    // Precision is applied from the entry's materialunitid after both values are
                    // set, so the stored figures follow that unit.
                    UnitPrecisionUtils.caleQtyPrecision(stockEntry, "materialunitid",
                            "wipqty", "useqty");
                    if (!updateStockIDSet.contains(stockDy.getLong("id"))) {
                        updateStockDymList.add(stockDy);
                        updateStockIDSet.add(stockDy.getLong("id"));
                    }
                }

            }
        }
        // Clears the caches before saving so the next call on this thread starts clean.
        removeThreadLocal();
        if (!updateStockDymList.isEmpty()) {
            // All changed bills are written in one update call.
            SaveServiceHelper.update(updateStockDymList.toArray(new DynamicObject[updateStockDymList.size()]));
        }
    }

    /**
     * <p>方法注释说明 :消耗量计算<p/>
     *
     * @param stockEntry
     * @param orderEntryId
     * @param transactiontype
     * @param orderName
     */
    public static BigDecimal culUseQty(DynamicObject stockEntry, Object orderEntryId,
                                       DynamicObject transactiontype, String orderName) {
        if ("pm_om_purorderbill".equals(orderName)) {
            // Purchase orders delegate fully to MPDMMftGenStocksUtils. They bypass the
            // iscannegative and deduction checks below.
            return MPDMMftGenStocksUtils.aculOMUseQty(stockEntry, orderEntryId, transactiontype);
        }
        // 可为负数的分录不计算消耗量
        if (stockEntry.getBoolean("iscannegative")) {
            return BigDecimal.ZERO;
        }
        // Deduction "A" uses inbound quantities and "B" uses reported quantities or operations.
        // Any other value, including null, yields zero.
        String deduction = transactiontype.getString("deduction");
        // 做产品扣料计算
        if ("A".equals(deduction)) {
            return aculUseQtyA(stockEntry, orderEntryId, orderName);
        } else if ("B".equals(deduction)) {
            return aculUseQtyB(stockEntry, orderEntryId, transactiontype, orderName);
        }
        //不扣料不算消耗量
        return BigDecimal.ZERO;
    }

    /**
     * <p>方法注释说明 :使用方式A时计算消耗量<p/>
     *
     * @param stockEntry
     * @param orderEntryId
     * @param orderName
     */
    public static BigDecimal aculUseQtyA(DynamicObject stockEntry, Object orderEntryId, String orderName) {
        // An empty map means no order entry row was found, so nothing is consumed.
        Map<String, Object> orderMap = getOrderQtyMap(orderEntryId, orderName);
        if (orderMap.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal orderBaseQty = BigDecimal.ONE;
        BigDecimal stockqty = BigDecimal.ZERO;
        BigDecimal quainwaqty = (BigDecimal) orderMap.get("quainwaqty");
        BigDecimal unquainwaqty = (BigDecimal) orderMap.get("unquainwaqty");
        BigDecimal scrinwaqty = (BigDecimal) orderMap.get("scrinwaqty");
        // Qualified, unqualified and scrap inbound quantities are summed as the finished amount.
        // This relies on all three values being present in the map.
        stockqty = quainwaqty.add(unquainwaqty).add(scrinwaqty);
        orderBaseQty = (BigDecimal) orderMap.get("baseqty");
        String qtytype = stockEntry.getString("qtytype");
        //消耗量
        BigDecimal useQty = BigDecimal.ZERO;
        // A zero base quantity is replaced by one to avoid dividing by zero.
        if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
            orderBaseQty = BigDecimal.ONE;
        }
        // Proportional consumption at scale 8, rounded half up. Example: stockqty 30, demandqty
        // 200 and baseqty 100 give 30*200/100 = 60.00000000.
        if ("A".equals(qtytype) || "C".equals(qtytype)) {
            BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
            useQty = stockqty.multiply(demandBaseQty).divide(orderBaseQty, 8,
                    BigDecimal.ROUND_HALF_UP);
        }
        // Fixed consumption: the whole demandqty counts only once the finished amount reaches the
        // order base quantity. Example: with baseqty 100, a stockqty of 99 gives zero and 100
        // gives demandqty. Any other qtytype leaves zero.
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
     * @Description 使用方式B时计算消耗量
     */
    public static BigDecimal aculUseQtyB(DynamicObject stockEntry, Object orderEntryId,
                                         DynamicObject transactiontype, String orderName) {
        BigDecimal useQty = BigDecimal.ZERO;
        // 工序扣料时按工序报量计算消耗量
        if (transactiontype.getBoolean("isprocedure")) {
            // Operation-level deduction is delegated to aculUseQtyC, which works from routing
            // report quantities.
            useQty = aculUseQtyC(stockEntry, orderEntryId, orderName);
        } else {

            Map<String, Object> orderMap = getOrderQtyMap(orderEntryId, orderName);

            if (orderMap.isEmpty()) {
                return BigDecimal.ZERO;
            }
            BigDecimal orderBaseQty = BigDecimal.ONE;
            BigDecimal reportQty = BigDecimal.ZERO;
            // Unlike method A, the order's qty is the divisor here, not baseqty, and reportqty
            // replaces the inbound sum.
            orderBaseQty = (BigDecimal) orderMap.get("qty");
            reportQty = (BigDecimal) orderMap.get("reportqty");
            if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                orderBaseQty = BigDecimal.ONE;
            }
            BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
            String qtytype = stockEntry.getString("qtytype");
            // Example: reportqty 20, demandqty 100 and qty 50 give 20*100/50 = 40.00000000.
            if ("A".equals(qtytype) || "C".equals(qtytype)) {
                useQty = reportQty.multiply(demandBaseQty).divide(orderBaseQty, 8,
                        BigDecimal.ROUND_HALF_UP);
            }
            if ("B".equals(qtytype)) {
                // Same threshold rule as method A: the full demandqty counts once reportqty
                // reaches qty, otherwise zero.
                if (reportQty.compareTo(orderBaseQty) >= 0) {
                    useQty = demandBaseQty;
                } else {
                    useQty = BigDecimal.ZERO;
                }
            }

        }
        return useQty;
    }


    /**
     * @Description 消耗量计算方式C，工序报量数量, 获取工序扣料条件下的消耗量
     */

    public static BigDecimal aculUseQtyC(DynamicObject stockEntry, Object orderEntryId, String orderName) {
        BigDecimal useQty = BigDecimal.ZERO;
        BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
        // No routing for the order entry means zero consumption.
        DynamicObject manftechDym = StockCulUtils.getManufTechDy(orderEntryId, orderName);
        if (manftechDym == null) {
            return useQty;
        }
        String processseq = stockEntry.getString("processseq");
        String oprno = stockEntry.getString("oprno");
        DynamicObjectCollection workPlanEntrys = manftechDym.getDynamicObjectCollection("oprentryentity");
        // Matches the routing operation by oprparent equal to processseq and by oprno. If several
        // entries match, the last match decides the result.
        for (DynamicObject workPlanEntry : workPlanEntrys) {
            if (processseq.equals(workPlanEntry.getString("oprparent")) &&
                    oprno.equals(workPlanEntry.getString("oprno"))) {
                // The divisor is the order base quantity, already guarded against zero, and it is
                // served from the thread cache. Example: oprtotalreportbaseqty 40, demandqty 10
                // and baseqty 80 give 40*10/80 = 5.
                BigDecimal orderBaseQty = getOrderBaseQty(orderEntryId, orderName);
                BigDecimal oprtotalReportQty = workPlanEntry.getBigDecimal("oprtotalreportbaseqty");
                String qtytype = stockEntry.getString("qtytype");
                if ("A".equals(qtytype) || "C".equals(qtytype)) {
                    useQty = oprtotalReportQty.multiply(demandBaseQty).divide(orderBaseQty, 8,
                            BigDecimal.ROUND_HALF_UP);
                }
                if ("B".equals(qtytype)) {
                    if (oprtotalReportQty.compareTo(orderBaseQty) >= 0) {
                        useQty = demandBaseQty;
                    } else {
                        useQty = BigDecimal.ZERO;
                    }
                }
            }
        }
        return useQty;
    }

    /**
     * 方法注释说明 获取来源订单换算成基本单位后的数量
     *
     * @param orderEntryId
     * @param orderName
     */
    public static BigDecimal getOrderBaseQty(Object orderEntryId, String orderName) {
        // Returns one both when the entry is not found and when baseqty is zero, so callers can
        // always divide by the result.
        Map<String, Object> orderMap = getOrderQtyMap(orderEntryId, orderName);
        if (orderMap.isEmpty()) {
            return BigDecimal.ONE;
        }
        BigDecimal orderBaseQty = BigDecimal.ONE;
        orderBaseQty = (BigDecimal) orderMap.get("baseqty");
        if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
            orderBaseQty = BigDecimal.ONE;
        }
        return orderBaseQty;
    }

    /**
     * 方法注释说明 判断字符串是不是整数
     *
     * @param str
     */
    public static boolean isInteger(Object str) {
        // Null and "0" return false before the pattern is tried.
        if (str == null || "0".equals(str.toString())) {
            return false;
        }
        // Only decimal digits match. Example: "12" and "007" are true, while "-1" and "1.5" are
        // false. The pattern is compiled on each call.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str.toString()).matches();
    }

    /**
     * @param orderEntryId
     * @param orderName
     */
    private static Map<String, Object> getOrderQtyMap(Object orderEntryId, String orderName) {
        // Example: entry id 123 and order name "x" give the key "123x".
        String orderKeys = String.valueOf(orderEntryId) + orderName;
        Map<String, Map<String, Object>> orderQtyDataMap = orderQtyThreadLocal.get();
        if (orderQtyDataMap == null) {
            orderQtyDataMap = new HashMap<>();
            orderQtyThreadLocal.set(orderQtyDataMap);
        }
        Map<String, Object> dataMap = orderQtyDataMap.get(orderKeys);
        // Only non-empty cached maps are reused. An entry that was not found is queried again on
        // every call.
        if (dataMap != null && !dataMap.isEmpty()) {
            return dataMap;
        }
        QFilter qfilter = new QFilter(TREEENTRYENTITYID, "=", orderEntryId);
        dataMap = new HashMap<>(16);
        // If the query returns several rows, the values from the last row win.
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-StockCulUtils-getOrderQtyMap", orderName,
                "treeentryentity.baseqty baseqty ,treeentryentity.qty qty,treeentryentity.reportqty reportqty,treeentryentity.quainwaqty quainwaqty,"
                        + "treeentryentity.unquainwaqty unquainwaqty ,treeentryentity.scrinwaqty scrinwaqty ", new QFilter[] {qfilter}, "")) {
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                // A zero read at scale 10 shows as "0E-10" and is stored as a plain
                // BigDecimal.ZERO instead.
                dataMap.put("baseqty",
                        "0E-10".equals(dsRow.getString("baseqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("baseqty"));
                dataMap.put("quainwaqty",
                        "0E-10".equals(dsRow.getString("quainwaqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("quainwaqty"));
                dataMap.put("unquainwaqty",
                        "0E-10".equals(dsRow.getString("unquainwaqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("unquainwaqty"));
                dataMap.put("scrinwaqty",
                        "0E-10".equals(dsRow.getString("scrinwaqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("scrinwaqty"));
                dataMap.put("qty",
                        "0E-10".equals(dsRow.getString("qty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("qty"));
                dataMap.put("reportqty",
                        "0E-10".equals(dsRow.getString("reportqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("reportqty"));

            }
        }
        // Caches the map even when it is empty.
        orderQtyDataMap.put(orderKeys, dataMap);
        return dataMap;
    }

    /**
     * @param orderEntryId
     * @param orderName
     */
    private static DynamicObject getManufTechDy(Object orderEntryId, String orderName) {
        String orderKeys = String.valueOf(orderEntryId) + orderName;
        Map<String, DynamicObject> techMap = manuftechThreadLocal.get();
        if (techMap == null) {
            techMap = new HashMap<>();
            manuftechThreadLocal.set(techMap);
        }
        DynamicObject manftechDym = techMap.get(orderKeys);
        // A cached non-null routing is returned at once.
        if (manftechDym != null) {
            return manftechDym;
        }
        //避免多次查询
        if (techMap.containsKey(orderKeys)) {
            return manftechDym;
        }
        // The routing entity name comes from EntityNameUtils with (0, 2, orderName), and it is
        // filtered by mftentryseq equal to the order entry id.
        QFilter filter = new QFilter("mftentryseq", "=", orderEntryId);
        manftechDym = BusinessDataServiceHelper.loadSingle(EntityNameUtils.getEntityName(0,
                2, orderName), "baseqty,oprentryentity.oprtotalreportqty," +
                "oprentryentity.oprtotalreportbaseqty,oprentryentity.oprparent,oprentryentity.oprno", new QFilter[] {filter});
        techMap.put(orderKeys, manftechDym);
        return manftechDym;
    }

    /**
     * @Description 获取订单 数据状态信息
     */
    private static Map<Long, String> getOrderBizStatusMap(List<Long> orderEntryIdList, String orderName) {
        // One query fetches the status for all given entries, mapping each entry id to its
        // bizstatus. Ids without a row are absent from the map.
        QFilter qfilter = new QFilter(TREEENTRYENTITYID, "in", orderEntryIdList);
        Map<Long, String> dataMap = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-StockCulUtils-getOrderBaseStatus",
                orderName, "treeentryentity.bizstatus bizstatus ,treeentryentity.id  id  ",
                new QFilter[] {qfilter}, "")) {
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                dataMap.put(dsRow.getLong("id"), dsRow.getString("bizstatus"));
            }
        }
        return dataMap;
    }

    /**
     * 方法注释说明 获取维护的bom版本进行判断是否相同的条件
     */
    public static Map<String, Boolean> getRepConfigSet() {
        Map<String, Boolean> retMap = new HashMap<>(16);
        // Only enabled configuration rows qualify, newest modifytime first.
        QFilter filter = new QFilter("enable", "=", "1");
        String fields = "createorg,entrymaterial,entryver,auxproperties,numrate,isreduction,iscalculate";
        DataSet dataSet = QueryServiceHelper.queryDataSet(StockCulUtils.class.getName(), "mpdm_bomrepconfig",
                fields, new QFilter[] {filter}, "modifytime desc");
        // Closes the DataSet through try-with-resources on the already created variable.
        try (dataSet) {
            // Only the first row, the most recently modified one, is read. With no enabled row the
            // map is empty, so callers that unbox its values need a configuration row to exist.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                boolean isNeedOrg = row.getBoolean("createorg");
                boolean isNeedMat = row.getBoolean("entrymaterial");
                boolean isNeedVer = row.getBoolean("entryver");
                boolean isNeedAuxp = row.getBoolean("auxproperties");
                boolean isNeedNum = row.getBoolean("numrate");
                boolean isCalculate = row.getBoolean("iscalculate");
                boolean isReduction = row.getBoolean("isreduction");
                retMap.put("isNeedOrg", isNeedOrg);
                retMap.put("isNeedMat", isNeedMat);
                retMap.put("isNeedVer", isNeedVer);
                retMap.put("isNeedAuxp", isNeedAuxp);
                retMap.put("isNeedNum", isNeedNum);
                retMap.put("isCalculate", isCalculate);
                retMap.put("isReduction", isReduction);
            }
        }
        return retMap;
    }


    /**
     * 方法注释说明 获取替代料或备料单的判别字符串事例（物料+辅助属性+版本）
     *
     * @param dym 替代料或备料单
     */
    public static String getReplaceCompareString(DynamicObject dym,
                                                 Map<String, Boolean> repConfigSet) {
        // 获取配置的需要比较的参数
        boolean isNeedVer = repConfigSet.get("isNeedVer");
        // The map must contain isNeedVer and isNeedAuxp, because their Boolean values are unboxed.
        boolean isNeedAuxp = repConfigSet.get("isNeedAuxp");
        // 开始关键判别字符串的拼接
        StringBuilder info = new StringBuilder();
        // 要排除分录属性的问题
        boolean isRepEntry = "repmaterentry".equals(dym.getDataEntityType().getName());
        String rep = isRepEntry ? "rep" : "";
        // 获取替代料物料
        DynamicObject material = dym.getDynamicObject(rep + "material");
        // 排除动态属性的问题,必须使用物料的主版本，因为物料动态属性的变化，会导致物料版本的最新版本发生变化
        String materialId = material.getDynamicObject("masterid").getPkValue().toString();
        // 获取辅助属性
        String auxPropertyId = "0";
        // A missing aux property or BOM version contributes "0".
        DynamicObject auxProperty = dym.getDynamicObject(rep + "auxpty");
        if (auxProperty != null) {
            auxPropertyId = auxProperty.getPkValue().toString();
        }
        // 获取BOM指定版本
        String bomVersionId = "0";
        DynamicObject bomVersion = dym.getDynamicObject(rep + "bomversion");
        if (bomVersion != null) {
            bomVersionId = bomVersion.getPkValue().toString();
        }
        // Parts are joined with no separator. Example: master id 10, aux 5 and version 0 with both
        // flags set give "1050".
        info.append(materialId);
        if (isNeedAuxp) {
            info.append(auxPropertyId);
        }
        if (isNeedVer) {
            info.append(bomVersionId);
        }
        if (isRepEntry) {
            // Substitute entries also append their priority. Their keys therefore differ from the
            // keys getStockCompareString builds for the same material.
            Object reppriority = dym.get(rep + "priority");
            info.append(reppriority);
        }
        return info.toString();
    }

    /**
     * 方法注释说明 获取库存计划一条领料单分录的关键判别字符串
     *
     * @param entry 领用信息
     */
    public static String getStockCompareString(DynamicObject entry,
                                               Map<String, Boolean> repConfigSet) {

        // 获取配置的需要比较的参数
        boolean isNeedVer = repConfigSet.get("isNeedVer");
        // Same rule as getReplaceCompareString, but it reads materialid, childauxpropertyid and
        // bomreversion, and appends no priority.
        boolean isNeedAuxp = repConfigSet.get("isNeedAuxp");
        // 开始关键判别字符串的拼接
        StringBuilder info = new StringBuilder();
        // 获取物料
        DynamicObject material = entry.getDynamicObject("materialid");
        // 排除动态属性的问题，必须使用物料的主版本，因为物料动态属性的变化，会导致物料版本的最新版本发生变化
        String materialId = material.getDynamicObject("masterid").getPkValue().toString();
        // 获取辅助属性
        String auxPropertyId = "0";
        DynamicObject auxProperty = entry.getDynamicObject("childauxpropertyid");
        if (auxProperty != null) {
            auxPropertyId = auxProperty.getPkValue().toString();
        }
        // 获取BOM指定版本
        String bomVersionId = "0";
        DynamicObject bomVersion = entry.getDynamicObject("bomreversion");
        if (bomVersion != null) {
            bomVersionId = bomVersion.getPkValue().toString();
        }
        info.append(materialId);
        if (isNeedAuxp) {
            info.append(auxPropertyId);
        }
        if (isNeedVer) {
            info.append(bomVersionId);
        }
        return info.toString();
    }

    /**
     * 方法注释说明 判断替代关系是否相等,相等返回真，不相等返回假
     *
     * @param infoList         替代关系集合
     * @param infoListMap      库存领用维护的比值集合
     * @param replaceInfoListMap 维护的所有可替代且有效的物料的比值集合
     * @param repConfigSet
     */

    public static boolean isAlike(List<String> infoList, Map<String, BigDecimal> infoListMap,
                                  Map<String, BigDecimal> replaceInfoListMap, Map<String, Boolean> repConfigSet) {
        // 是否需要比较分子
        boolean isNeedNum = repConfigSet.get("isNeedNum");
        // 只查找一个物料，没发现比值的都显示
        String infoOne = infoList.get(0);
        // The maps store the numerator under key + "0" and the denominator under key + "1". The
        // first element of infoList is the reference.
        BigDecimal stockMole = infoListMap.get(infoOne + "0");
        // 数量比值只关联一个替代料，或者不需要计算比值,且分子不为零时，不需要进行比较比例是否相等
        if ((infoList.size() == 1 || !isNeedNum) && stockMole.compareTo(BigDecimal.ZERO) != 0) {
            return true;
        }
        // 没有查到比值的条件下需要进一步计算
        BigDecimal stockDeno = infoListMap.get(infoOne + "1");
        BigDecimal repMole = replaceInfoListMap.get(infoOne + "0");
        BigDecimal repDeno = replaceInfoListMap.get(infoOne + "1");

        // Each element, including the reference itself, must have a non-zero stock numerator and
        // the same stock-to-substitute ratio as the reference.
        for (String info : infoList) {
            BigDecimal stockMoleNew = infoListMap.get(info + "0");
            BigDecimal stockDenoNew = infoListMap.get(info + "1");
            BigDecimal repMoleNew = replaceInfoListMap.get(info + "0");
            BigDecimal repDenoNew = replaceInfoListMap.get(info + "1");
            BigDecimal moleMul = repMole.multiply(stockMoleNew);
            BigDecimal demoMul = repDeno.multiply(stockDenoNew);
            BigDecimal moleMulNew = stockMole.multiply(repMoleNew);
            BigDecimal demoMulNew = stockDeno.multiply(repDenoNew);

            if (stockMoleNew.compareTo(BigDecimal.ZERO) == 0) {
                return false;
            }
            // 替代物料领料与被替代物料领料的比例是否相等，是返回真，否则返回假
            if (moleMul.multiply(demoMulNew).compareTo(demoMul.multiply(moleMulNew)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 方法注释说明 根据替代料维护的具体的替代数量比例，计算最简分数的分子分母
     *
     * @param dymList    替代料维护的信息
     * @param dym        选中的领用信息
     * @param stockEntry 选中的替代料信息
     */
    public static Map<String, BigDecimal> calRepRes(DynamicObject dymList, DynamicObject dym,
                                                    DynamicObject stockEntry, Map<String, Boolean> repConfigSet) {
        // The substitution numerator and denominator as maintained on the substitute data.
        BigDecimal sn2 = dymList.getBigDecimal("repmole");
        BigDecimal sd2 = dymList.getBigDecimal("repdeno");

        Map<String, BigDecimal> res = new HashMap<>(2);

        // 判断是否需要计算比例
        if (repConfigSet.get("isCalculate")) {
            // 被替代物料与主物料的比例
            BigDecimal n2 = dym.getBigDecimal("mole");
            BigDecimal d2 = dym.getBigDecimal("deno");
            // 选中条目的领料数与主物料领用数的比值
            BigDecimal n1 = stockEntry.getBigDecimal("qtynumerator");
            BigDecimal d1 = stockEntry.getBigDecimal("qtydenominator");
            // 取替代物料的单位，因为实际是替代物料替代被替代物料进行领用
            DynamicObject unit = dymList.getDynamicObject("repunit");
            int precision = MPDMMftGenStocksUtils.getPrecision(unit);
            int roundType = MPDMMftGenStocksUtils.getRoundType(unit);

            // Combines three ratios: mole = repmole*qtynumerator*deno and deno =
            // repdeno*qtydenominator*mole. Example: 1/2, 3/4 and 1/1 give 3/8.
            BigDecimal mole = sn2.multiply(n1).multiply(d2);
            BigDecimal deno = sd2.multiply(d1).multiply(n2);
            // 分母异常处理
            if (deno.compareTo(BigDecimal.ZERO) == 0) {
                deno = BigDecimal.ONE;
            }

            // 是否需要约简
            if (repConfigSet.get("isReduction")) {
                // Reduction uses the precision and rounding type of the substitute unit, repunit.
                return getGCDRes(mole, deno, precision, roundType);
            }
            res.put("mole", mole);
            res.put("deno", deno);
            return res;
        }
        res.put("mole", sn2);
        res.put("deno", sd2);
        return res;

    }

    /**
     * 方法注释说明 约简分数处理 防止无限循环，设置形参循环次数不能大于bigNumberLimit
     *
     * @param mole       分子
     * @param deno       分母
     * @param precision
     * @param roundType
     */
    private static Map<String, BigDecimal> getGCDRes(BigDecimal mole, BigDecimal deno, int precision, int roundType) {
        Map<String, BigDecimal> res = new HashMap<>(2);
        BigDecimal gcd;
        int i = 0;
        int bigNumberLimit = 12;
        // 防止无限循环，设置形参最大bigNumberLimit次扩大10倍
        while (i < bigNumberLimit && (!compareNumber(mole) || !compareNumber(deno))) {
            mole = mole.multiply(BigDecimal.TEN);
            deno = deno.multiply(BigDecimal.TEN);
            i++;
        }

        // Any fraction still left after 12 steps is dropped by toBigInteger before the gcd is
        // taken. Example: gcd(50, 125) = 25.
        BigInteger gcdValue = mole.toBigInteger().gcd(deno.toBigInteger());
        // With a negative operand, or both operands zero, the divisor falls back to one and the
        // values are only rescaled.
        if (mole.signum() < 0 || deno.signum() < 0 || gcdValue.signum() == 0) {
            gcdValue = BigInteger.ONE;
        }
        gcd = new BigDecimal(gcdValue);
        // Dividing by the gcd keeps the ratio. Example: 50/125 becomes 2/5 at the unit precision
        // and rounding type.
        mole = mole.divide(gcd, precision, roundType);
        deno = deno.divide(gcd, precision, roundType);

        // 除以最大公约数获取最简分子分母
        res.put("mole", mole);
        res.put("deno", deno);
        return res;
    }

    /**
     * 方法注释说明 判断是否是整数
     *
     * @param number
     */
    public static boolean compareNumber(BigDecimal number) {
        // Truncates toward zero and checks the remainder. Example: 2.50 gives a remainder of 0.50,
        // so false, while 3.000 gives true, and negative values work the same way.
        BigDecimal b = number.setScale(0, BigDecimal.ROUND_DOWN);
        if (number.subtract(b).compareTo(BigDecimal.ZERO) != 0) {
            return false;
        }
        return true;
    }

    /**
     * 方法注释说明 除法处理 dividend/divisor
     *
     * @param dividend
     * @param divisor
     */
    public static BigDecimal completeDivide(BigDecimal dividend, BigDecimal divisor) {
        BigDecimal res = BigDecimal.ZERO;
        try {
            // Division with no MathContext throws ArithmeticException for a zero divisor or a
            // non-terminating result. Both cases return zero. Example: 1/4 gives 0.25, while 1/3
            // gives 0.
            res = dividend.divide(divisor);
        } catch (ArithmeticException exception) {
            res = BigDecimal.ZERO;
        }
        return res;

    }
}
