/*
 * Supports the stock-requisition change bills: it resolves entity names through
 * StockChangeMapping, builds QFilter lists for choosing source requisitions, and copies a chosen
 * requisition into a change-bill row. It also bulk-loads related bills into maps keyed by bill
 * number or entry id. After a save, afterLog compares each change row with its source requisition
 * entry and stores a change log. Requisitions loaded for the logs are cached per thread in
 * stockThreadLocal, and afterLog clears that cache when it finishes, so a call must not leave that
 * cache set.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 领料变更单工具类。
 *
 */
public class StockChangeUtils {

    /**
     * 领料单生成的变更单无法改变的字段
     */
    public static final String STOCKNOCHANGEFIELDS = "bomreversion,qtytype,useratio,iscannegative,isstockallot,outorgunitid,outwarehouseid,outlocation,"
            + "isbackflush,backflushtime,isjumplevel,parentmaterial,ecostcenter";

    /**
     * 私有构造函数
     */
    private StockChangeUtils() {
    }

    /**
     * 根据主类型获取现有的领料单、领料变更单的实体名称。
     * 
     * @param mainType
     *            实体来源类型。
     * @param type
     *            实体目标类型
     * @param mType
     *            实体来源。
     * @return String 实体名称。
     */
    public static String getEntityName(int mainType, int type, String mType) {
        // A mapped name of "0" or an empty string means no mapping exists, and both fail the same
        // way. The localized message gets its arguments in the order mainType, mType, type, which
        // differs from the parameter order, so %1$s is mainType and %3$s is type.
        String stockName = StockChangeMapping.getEntityName(mainType, type, mType);
        if (stockName.equals("0") || stockName.equals("")) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("根据%1$s%2$s获取%3$s失败，请联系制造云mmc管理员维护实体映射。", "StockChangeUtils_0",
                            "bd-mpdm-common", new Object[0]),
                    mainType, mType, type));
        }
        return stockName;
    }

    /**
     * 根据主类型获取现有的领料单、领料变更单的实体名称。
     * 
     * @param mainType
     *            实体来源类型。
     * @param type
     *            实体目标类型
     * @param mType
     *            实体来源。
     * @param typeName
     *            未找到映射时返回的实体名称
     * @return String 实体名称。
     */
    public static String getEntityName(int mainType, int type, String mType, String typeName) {
        // Same lookup as the throwing overload, but a missing mapping ("0" or empty) returns the
        // caller's typeName instead of raising KDBizException.
        String stockName = StockChangeMapping.getEntityName(mainType, type, mType);
        if (stockName.equals("0") || stockName.equals("")) {
            return typeName;
        }
        return stockName;
    }

    /**
     * 过滤策略过滤领料单
     *
     * @param model
     *            模型
     * @return List 过滤条件
     */
    public static List<QFilter> getStockFilter(IDataModel model) {
		/* 计划状态为下达 */
        QFilter planFilter = new QFilter("orderentryid.planstatus", "=", "C");
		/* 业务状态为开立 */
        QFilter bizFilter = new QFilter("orderentryid.bizstatus", "=", "A");
		/* 单据状态为审核 */
        QFilter auditFilter = new QFilter("billstatus", "=", "C");
		/* 交易类型允许领料变更 */
        QFilter transcationFilter = new QFilter("transactiontypeid.isstockchange", "=", "1");
		/* 领料单交易类型 */
        QFilter transFilter;
        // With no transaction type on the form, the condition is still added, compared against 0L,
        // so the list always has six entries and the search is not widened to every transaction
        // type.
        DynamicObject tran = (DynamicObject)model.getValue("transactiontypeid");
        if (tran != null) {
            transFilter = new QFilter("transactiontypeid.id", "=", tran.getPkValue());
        } else {
            transFilter = new QFilter("transactiontypeid", "=", 0L);
        }
		/* 组织 */
        DynamicObject org = (DynamicObject)model.getValue("org");
        QFilter orgFilter;
        // The org condition follows the same rule: an empty org is compared against 0L rather than
        // dropped.
        if (org != null) {
            orgFilter = new QFilter("org.id", "=", org.getPkValue());
        } else {
            orgFilter = new QFilter("org.id", "=", 0L);
        }

        // Conditions are added in a fixed order: plan status C, business status A, bill status C,
        // stock-change-enabled transaction type, then this bill's transaction type and org. An
        // optional supplier condition may be appended last.
        List<QFilter> filters = new ArrayList<>();
        filters.add(planFilter);
        filters.add(bizFilter);
        filters.add(auditFilter);
        filters.add(transcationFilter);
        filters.add(transFilter);
        filters.add(orgFilter);

        /*
         * 委外入库变更带入供应商字段，若表头供应商有值则过滤出供应商相同的领料单
         */
		/* 委外入库取到实体名 */
        String entity = model.getDataEntity().getDataEntityType().getName();
        // Only the om_xmftstock entity gets the supplier condition, and only when the header
        // supplier is filled. Otherwise requisitions from any supplier stay selectable.
        if ("om_xmftstock".equals(entity)) {
            DynamicObject supplier = (DynamicObject)model.getValue("suppliertop");
            if (supplier != null) {
                filters.add(new QFilter("orderentryid.supplier", "=", supplier.getPkValue()));
            }
        }

        return filters;
    }

    /**
     * 设置领料单单据信息。
     * 
     * @param stock
     *            领料单信息。
     * @param changeIndex
     *            行号。
     * @param currentSelectIndex
     *            当前选择行。
     * @param model
     *            模型。
     * @param view
     *            视图。
     */
    public static void setStockInfo(DynamicObject stock, int changeIndex, int currentSelectIndex, IDataModel model, IFormView view) {
        // With no requisition, every copied field on the row is cleared, but the three quantities
        // are set to BigDecimal.ZERO rather than null.
        if (stock == null) {
            model.setValue("stockid", null, changeIndex);
            model.setValue("stockno", null, changeIndex);
            model.setValue("productbaseqty", null, changeIndex);
            model.setValue("productbaseunit", null, changeIndex);
            model.setValue("producttransid", null, changeIndex);
            model.setValue("entryorderentryid", null, changeIndex);
            model.setValue("entryorderno", null, changeIndex);
            model.setValue("prodeptorgid", null, changeIndex);
            model.setValue("productno", null, changeIndex);
            model.setValue("backflushtime", null, changeIndex);
            model.setValue("qtynumerator", BigDecimal.ZERO, changeIndex);
            model.setValue("standqty", BigDecimal.ZERO, changeIndex);
            model.setValue("demandqty", BigDecimal.ZERO, changeIndex);
            // Without a manufacturing org the method returns here, so the header mirror fields
            // below are not refreshed.
            DynamicObject mtfOrg = (DynamicObject)model.getValue("org");
            if (mtfOrg == null) {
                return;
            }
        } else {
            // stockid holds the primary key as a string, not as a reference to the requisition.
            model.setValue("stockid", stock.getPkValue().toString(), changeIndex);
            model.setValue("stockno", stock.get("billno"), changeIndex);
            model.setValue("productbaseqty", stock.get("baseqty"), changeIndex);
            model.setValue("productbaseunit", stock.get("baseunitid"), changeIndex);
            model.setValue("producttransid", stock.get("transactiontypeid"), changeIndex);
            model.setValue("entryorderentryid", stock.get("orderentryid"), changeIndex);
            model.setValue("entryorderno", stock.get("orderno"), changeIndex);
            model.setValue("prodeptorgid", stock.get("mftdeptorgid"), changeIndex);
            model.setValue("productno", stock.get("productid"), changeIndex);

            DynamicObject product = stock.getDynamicObject("productid");
            DynamicObject material = (DynamicObject)model.getValue("materialid", changeIndex);

            // rework is reset to "false" first and becomes "true" only when the row's material and
            // the requisition's product have equal primary keys. Example: material pk 100 and
            // product pk 100 give "true"; a null on either side leaves "false".
            model.setValue("rework", "false", changeIndex);
            if (material != null && product != null) {
                if (material.getPkValue().equals(product.getPkValue())) {
                    model.setValue("rework", "true", changeIndex);
                }
            }

            // The demand date comes from the plan begin time of the requisition's order entry,
            // reached through the orderentryid reference.
            model.setValue("demanddate", stock.getDynamicObject("orderentryid").get("planbegintime"), changeIndex);
            String isbackflush = (String)model.getValue("isbackflush", changeIndex);
            // The backflush time is copied from the requisition's transaction type only when the
            // row's isbackflush is "B". Other values leave the row's backflushtime as it was.
            if ("B".equals(isbackflush)) {
                DynamicObject transac = (DynamicObject)stock.get("transactiontypeid");
                if (transac != null) {
                    model.setValue("backflushtime", transac.get("backflushtime"), changeIndex);
                }
            }

            model.setValue("productconfiguredcode", stock.get("configuredcode"), changeIndex);
            model.setValue("entrytracknumber", stock.get("tracknumber"), changeIndex);
            model.setValue("entrybdproject", stock.get("bdproject"), changeIndex);
            // Both branches zero the quantities, so picking a new requisition never keeps amounts
            // computed for the previous one.
            model.setValue("qtynumerator", BigDecimal.ZERO, changeIndex);
            model.setValue("standqty", BigDecimal.ZERO, changeIndex);
            model.setValue("demandqty", BigDecimal.ZERO, changeIndex);
            DynamicObject mtfOrg = (DynamicObject)model.getValue("org");
            if (mtfOrg == null) {
                return;
            }
        }
        // The single-value header fields mirror only the currently selected row. A change to any
        // other row updates that row alone. The location field is locked or unlocked before its
        // value is copied.
        if (changeIndex == currentSelectIndex) {
            model.setValue("warehousefield", model.getValue("warehouseid", changeIndex));
            lockLocationField(model.getValue("warehouseid", changeIndex), view);
            model.setValue("locationfield", model.getValue("location", changeIndex));
            model.setValue("backflushtimefield", model.getValue("backflushtime", changeIndex));
            model.setValue("demanddatefield", model.getValue("demanddate", changeIndex));
        }
    }

    /**
     *
     * 锁定库位字段
     *
     * @param newObj 仓库基础资料
     */
    private static void lockLocationField(Object newObj, IFormView view) {
        // The warehouse primary key is cast to Long and the full bd_warehouse record is loaded to
        // read isopenlocation. The location field is editable only when a warehouse is set and
        // that flag is true; in both other cases it is disabled.
        if (newObj != null) {
            long warehouseId = (Long)((DynamicObject)newObj).getPkValue();
            // 仓库基础资料
            DynamicObject warehouse =
                BusinessDataServiceHelper.loadSingle(warehouseId, "bd_warehouse");
            // 是否开启库位
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation) {
                // 为是时：库存库位字段录入属性改为可录入；为否时，反之；
                view.setEnable(true, new String[] {"locationfield"});
            } else {
                view.setEnable(false, new String[] {"locationfield"});
            }
        } else {
            view.setEnable(false, new String[] {"locationfield"});
        }
    }

    /**
     * 过滤策略过滤领料单
     * 
     * @return List 查询条件。
     */
    public static List<QFilter> getStockFilter() {
		/* 计划状态为下达 */
        QFilter planFilter = new QFilter("orderentryid.planstatus", "=", "C");
		/* 业务状态为开立 */
        QFilter bizFilter = new QFilter("orderentryid.bizstatus", "=", "A");
		/* 单据状态为审核 */
        QFilter auditFilter = new QFilter("billstatus", "=", "C");
		/* 交易类型允许领料变更 */
        QFilter transcationFilter = new QFilter("transactiontypeid.isstockchange", "=", "1");

        // Holds the same four status and transaction-type conditions as the model-based overload,
        // without the transaction-type, org or supplier restrictions.
        List<QFilter> filters = new ArrayList<>();
        filters.add(planFilter);
        filters.add(bizFilter);
        filters.add(auditFilter);
        filters.add(transcationFilter);

        return filters;
    }

    /**
     *
     * 保存领料单日志
     * 
     * @param e
     *            保存后参数
     */
    public static void afterLog(AfterOperationArgs e) {

        // 变更单信息
        DynamicObject[] stockChangeBills = e.getDataEntities();

        // 检查是否需要删除日志
        StockChangeLogUtils.validateLogIsExistAndDelete(stockChangeBills);

        // The steps run in order: existing logs for these bills are checked and deleted, the
        // source requisitions are loaded once for all bills, each entry is compared and turned
        // into a log, the logs are saved in one batch, and the thread cache is cleared. The entity
        // name is taken from element 0, so the array must not be empty.
        List<DynamicObject> saveLogList = new ArrayList<DynamicObject>(16);

        // 获取领料单信息
        Map<String, DynamicObject> stockNoDymMap =
            getStockNoDymMap(stockChangeBills, stockChangeBills[0].getDataEntityType().getName());

        for (int i = 0; i < stockChangeBills.length; i++) {
			/* 变更单 */
            DynamicObject stockChangeBill = stockChangeBills[i];
			/* 变更单分录 */
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");

            for (int j = 0; j < entryCol.size(); j++) {
				/* 变更单分录行 */
                DynamicObject stockChangeEntry = entryCol.get(j);

				/* 检验变更单变更字段 */
                DynamicObject stockLog = updateChangeLog(stockChangeBill, stockChangeEntry, stockNoDymMap);

                // Only non-null results are collected; updateChangeLog returns null, for example,
                // for rows with an empty stock number.
                if (null != stockLog) {
                    saveLogList.add(stockLog);
                }

            }
        }

        // The save call is skipped when no row produced a log.
        if (!saveLogList.isEmpty()) {
			/* 保存领料单日志信息 */
            SaveServiceHelper.save(saveLogList.toArray(new DynamicObject[saveLogList.size()]));
        }

        // Clearing the thread-local here keeps requisitions loaded for this operation from being
        // reused by a later operation on the same pooled thread.
        removeStockThreadLocal();
    }

    /**
     * 移除当前线程中缓存的领料单信息
     */
    public static void removeStockThreadLocal() {
        // Drops the whole per-thread cache map, not just one entry.
        stockThreadLocal.remove();
    }

    /**
     * 当前线程缓存的领料单（key=领料单号拼接后的哈希值）
     */
    private static final ThreadLocal<Map<Integer, Map<String, DynamicObject>>> stockThreadLocal = new ThreadLocal<>();

    /**
     * 获取领料单（key=领料单号）
     * 
     * @param stockChangeBills
     *            领料单变更动态对象。
     * @param stockChangeName
     *            变更单名称
     * @return Map 领料单
     */
    public static Map<String, DynamicObject> getStockNoDymMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        // A fresh empty map is returned, without touching the cache, when no change row carries a
        // stock number.
        Map<String, DynamicObject> stockNoDymMap = new HashMap<>(16);
        /* 获取领料单明细的领料单 */
        Set<String> stockIdList = getStockNoList(stockChangeBills);
        if (stockIdList.isEmpty()) {
            return stockNoDymMap;
        }

        // The cache key is the hash of all stock numbers joined in the set's iteration order.
        // Example: the set {"P1","P2"} iterated as P1 then P2 gives "P1P2".hashCode().
        StringBuilder billnoKeys = new StringBuilder();
        for (String billno : stockIdList) {
            billnoKeys.append(billno);
        }
        int billnoHashCode = billnoKeys.toString().hashCode();
        if (billnoKeys.length() > 0) {
            billnoKeys.delete(0, billnoKeys.length());
        }

        // The per-thread map is created on first use and stays until removeStockThreadLocal is
        // called.
        Map<Integer, Map<String, DynamicObject>> stockDataMap = stockThreadLocal.get();
        if (stockDataMap == null) {
            stockDataMap = new HashMap<>();
            stockThreadLocal.set(stockDataMap);
        }

        Map<String, DynamicObject> dataMap = stockDataMap.get(billnoHashCode);
        // An empty cached map counts as a miss, so a lookup that earlier found nothing is queried
        // again.
        if (dataMap != null && !dataMap.isEmpty()) {
            return dataMap;
        }

		/* 主实体类型 */
        String orderName = getEntityName(3, 0, stockChangeName);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(orderName);
        EntityType subEntryType = mainType.getAllEntities().get("treeentryentity");
        DynamicObject orderEntry = new DynamicObject(subEntryType);
        IDataEntityType dataEntityType = orderEntry.getDataEntityType();
        // 清除生产订单分录的数据缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
        cacheManager.removeByDt();

		/* 获取领料单信息单据编号 */
        DynamicObject[] stockDyms = BusinessDataServiceHelper.load(
            getEntityName(3, 1, stockChangeName),
            selectStockProperties(stockChangeName),
            new QFilter[] {new QFilter("billno", "in", stockIdList)});
        for (DynamicObject stockDym : stockDyms) {
            // Keys are bill numbers; if two loaded bills shared a number, the later one would
            // replace the earlier.
            stockNoDymMap.put(stockDym.getString("billno"), stockDym);
        }

        // The result is stored under the hash key so another call on this thread with the same
        // stock numbers skips the query.
        stockDataMap.put(billnoHashCode, stockNoDymMap);

        return stockNoDymMap;
    }

    /**
     * 领料单查询字段
     * 
     * @param stockChangeName
     *            变更单名称
     * @return String 领料单字段。
     */
    public static String selectStockProperties(String stockChangeName) {
        // Fixed header and entry fields come first, then each field defined on the requisition
        // entry is appended with a "stockentry." prefix. Example: entry field qty becomes
        // ",stockentry.qty". The entry's pid is always added last.
        Set<String> stockFields = getAllStockEentryFields(stockChangeName);
        StringBuilder sb = new StringBuilder(
            "id,billno,productid,billstatus,orderno,productmasterid,orderid,qty,baseqty,billauxqty,"
                + "orderentryid,baseunitid,unitid,billauxunit,org,bomid,replaceno,modifytime,modifier,"
                + "auxproperty,transactiontypeid,stockentry.seq,mftdeptorgid,configuredcode,tracknumber,bdproject");
        for (String stockField : stockFields) {
            sb.append(',');
            sb.append("stockentry");
            sb.append('.');
            sb.append(stockField);
        }
        sb.append(',');
        sb.append("stockentry");
        sb.append(".pid");

        return sb.toString();
    }

    /**
     * 获取存在未审核变更单的领料单
     * 
     * @param stockChangeBills
     *            领料单变更动态对象。
     * @param stockChangeName
     *            变更单名称
     * @return Map <String, Boolean> key=领料单号，value=是否存在未审核变更单
     */
    public static Map<String, Boolean> getStockNoChangeMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        // Any bill of the given change entity whose entries reference one of these stock numbers
        // and whose status is not C is counted. That includes the passed bills themselves once
        // stored with such a status. Every stock number found on such a bill is marked TRUE, even
        // ones outside the input set.
        Map<String, Boolean> stockNoDymMap = new HashMap<>(16);

		/* 获取领料单 */
        Set<String> stockNoList = getStockNoList(stockChangeBills);

		/* 判断领料单是否存在未审核的变更单 */
        DynamicObject[] stockChangeDyms = BusinessDataServiceHelper.load(stockChangeName, "stockentry.stockno",
            new QFilter[] {new QFilter("stockentry.stockno", "in", stockNoList)
                .and(new QFilter("billstatus", "!=", "C"))});

        for (DynamicObject stockChangeDym : stockChangeDyms) {
			/* 变更单分录 */
            DynamicObjectCollection entryCol = stockChangeDym.getDynamicObjectCollection("stockentry");
			/* 变更单分录 */
            for (DynamicObject entry : entryCol) {
                // Only TRUE is ever stored; a stock number without an unaudited change is simply
                // absent from the map.
                stockNoDymMap.put(entry.getString("stockno"), Boolean.TRUE);
            }
        }

        return stockNoDymMap;
    }

    /**
     * 获取存在未审核变更单的领料单及其变更单号
     *
     * @param stockChangeBills
     *            领料单变更动态对象。
     * @param stockChangeName
     *            变更单名称
     * @return Map <String, String> key=领料单号，value=未审核变更单单号
     */
    public static Map<String, String> getStockNoChangeBillnoMap(DynamicObject[] stockChangeBills,
        String stockChangeName) {
        // Uses the same query as getStockNoChangeMap but also loads billno. When several unaudited
        // bills reference one stock number, the bill loaded last ends up as its value.
        Map<String, String> stockNoDymMap = new HashMap<>(16);

		/* 获取领料单 */
        Set<String> stockNoList = getStockNoList(stockChangeBills);

		/* 判断领料单是否存在未审核的变更单 */
        DynamicObject[] stockChangeDyms =
            BusinessDataServiceHelper.load(stockChangeName, "stockentry.stockno,billno",
                new QFilter[] {new QFilter("stockentry.stockno", "in", stockNoList)
                    .and(new QFilter("billstatus", "!=", "C"))});

        for (DynamicObject stockChangeDym : stockChangeDyms) {
			/* 变更单分录 */
            DynamicObjectCollection entryCol = stockChangeDym.getDynamicObjectCollection("stockentry");
			/* 变更单分录 */
            for (DynamicObject entry : entryCol) {
                stockNoDymMap.put(entry.getString("stockno"), stockChangeDym.getString("billno"));
            }
        }

        return stockNoDymMap;
    }

    /**
     * 获取领料单号
     * 
     * @param stockChangeBills
     *            领料单变更动态对象。
     * @return Set <String> 返回领料单号
     */
    private static Set<String> getStockNoList(DynamicObject[] stockChangeBills) {
        // A set is used, so a stock number repeated across rows or bills is queried once. Rows
        // whose stock number is an empty string are skipped.
        Set<String> stockNoList = new HashSet<>(stockChangeBills.length);

		/* 获取领料单明细的领料单 */
        for (int i = 0; i < stockChangeBills.length; i++) {
			/* 领料单变更单信息 */
            DynamicObject stockChangeBill = stockChangeBills[i];

			/* 领料单变更单信息分录 */
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < entryCol.size(); j++) {
				/* 分录领料单变更单信息 */
                DynamicObject stockChangeEntry = entryCol.get(j);
				/* 获取领料单号 */
                String stockNo = stockChangeEntry.getString("stockno");

                if (!"".equals(stockNo)) {
                    stockNoList.add(stockNo);
                }
            }
        }

        return stockNoList;
    }

    /**
     * 更新领料变更单变更记录
     * 
     * @param stockChangeBill
     *            领料单变更单信息
     * @param stockChangeEntry
     *            分录领料单变更单信息。
     * @param stockIdDymMap
     *            map类型领料单信息
     * @return DynamicObject 返回变更信息。
     */
    private static DynamicObject updateChangeLog(DynamicObject stockChangeBill, DynamicObject stockChangeEntry,
        Map<String, DynamicObject> stockIdDymMap) {
		/* 变更类型 */
        String changeType = stockChangeEntry.getString("entrychangetype");
		/* 领料单号 */
        String stockNo = stockChangeEntry.getString("stockno");

        // Rows not tied to a requisition produce no log entry.
        if ("".equals(stockNo)) {
            return null;
        }

		/* 变更单名称 */
        String stockChangeName = stockChangeBill.getDataEntityType().getName();
		/* 领料单 */
        DynamicObject stockBill = stockIdDymMap.get(stockNo);
		/* 领料单分录 */
        DynamicObjectCollection stockBillEntryCols = stockBill.getDynamicObjectCollection("stockentry");
		/* 改变的字段信息 */
        List<ChangeObject> changeFieldList = new ArrayList<>();

        // For change type B the row is compared with the requisition entry whose primary key
        // matches its entryidf reference. Type A uses the one-argument comparison, since there is
        // no source entry. Any other type passes an empty list to addChangeLog.
        if (StringUtils.equals("B", changeType)) {
			/* 领料单行 */
            DynamicObject stockEntryF7 = stockChangeEntry.getDynamicObject("entryidf");

            if (stockEntryF7 != null) {
				/* 对应的领料单分录行 */
                DynamicObject stockBillEntryNew = null;
				/* 领料单分录行ID */
                String stockentryid = stockEntryF7.getPkValue().toString();

                // The scan runs to the end without breaking, so on a repeated key the last match
                // is used.
                for (DynamicObject stockBillEntry : stockBillEntryCols) {
                    if (stockBillEntry.getPkValue().toString().equals(stockentryid)) {
                        stockBillEntryNew = stockBillEntry;
                    }
                }

                // If the referenced entry is no longer on the requisition, the change list stays
                // empty.
                if (stockBillEntryNew != null) {
                    changeFieldList =
                        StockChangeLogUtils.getChangeFieldList(stockBillEntryNew, stockChangeEntry, stockChangeName);
                }
            }
        } else if (StringUtils.equals("A", changeType)) {
			/* 变更单新行 */
            changeFieldList = StockChangeLogUtils.getChangeFieldList(stockChangeEntry, stockChangeName);
        }

        return StockChangeLogUtils.addChangeLog(changeFieldList, stockChangeEntry, stockChangeBill);
    }

    /**
     * 判断当前领料单是否已创建变更单
     * 
     * @param stockChangeEntry
     *            生产订单领料单信息
     * @param stockNoChangeMap
     *            (key=领料单号，value=是否存在未审核变更单)的Map
     * @return isExit 是否存在未审核变更单
     */
    public static boolean changeExistUnAuditChange(DynamicObject stockChangeEntry,
        Map<String, Boolean> stockNoChangeMap) {
		/* 判断领料单是否存在未审核的变更单 */
        Boolean isExit = stockNoChangeMap.get(stockChangeEntry.getString("stockno"));
        // A stock number missing from the map means no unaudited change exists.
        if (null == isExit) {
            return false;
        }
        return isExit.booleanValue();
    }

    /**
     * 获取当前领料单未审核变更单的单号
     * 
     * @param stockChangeEntry
     *            生产订单领料单信息
     * @param stockNoChangeMap
     *            (key=领料单号，value=未审核变更单单号)的Map
     * @return billno 未审核变更单单号
     */
    public static String changeExistUnAuditChangeBillno(DynamicObject stockChangeEntry,
        Map<String, String> stockNoChangeMap) {
		/* 判断领料单是否存在未审核的变更单 */
        String billno = stockNoChangeMap.get(stockChangeEntry.getString("stockno"));
        // Returns null when the stock number has no unaudited change bill.
        return billno;
    }

    /**
     * 获取领料单变更单Map
     * 
     * @param stockChangeBills
     *            领料单变更单动态对象。
     * @param stockChangeName
     *            变更单名称
     * @return Map <String, DynamicObject> 变更单
     */
    public static Map<String, DynamicObject> getStockChangeMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Map<String, DynamicObject> stockChangeMap = new HashMap<>(16);
        Set<Long> stockChangeIdList = new HashSet<>();

        for (DynamicObject stockChangeBill : stockChangeBills) {
            // Bills whose primary key prints as "0" are not yet saved and are left out of the
            // query.
            if (!"0".equals(stockChangeBill.getPkValue().toString())) {
                stockChangeIdList.add((Long)stockChangeBill.getPkValue());
            }

        }
        // The change bills are reloaded with the requisition field list from selectStockProperties
        // and keyed by their primary key as a string.
        DynamicObject[] stockDyms = BusinessDataServiceHelper.load(stockChangeName,
            selectStockProperties(stockChangeName), new QFilter[] {new QFilter("id", "in", stockChangeIdList)});
        for (DynamicObject stockDym : stockDyms) {
            stockChangeMap.put(stockDym.getPkValue().toString(), stockDym);
        }

        return stockChangeMap;
    }

    /**
     * 获取生产订单的Map（map的key是生产订单的分录id）
     * 
     * @param stockChangeBills
     *            领料单变更单动态对象。
     * @param stockChangeName
     *            变更单名称
     * @return Map <String, DynamicObject> 变更单
     */
    public static Map<String, DynamicObject> getManftechMap(DynamicObject[] stockChangeBills, String stockChangeName) {
        Map<String, DynamicObject> manftechMap = new HashMap<>(16);
        Set<Long> orderEntryList = new HashSet<>();
        for (int i = 0; i < stockChangeBills.length; i++) {
			/* 领料单变更单信息 */
            DynamicObject stockChangeBill = stockChangeBills[i];
			/* 领料单变更单信息分录 */
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < entryCol.size(); j++) {
				/* 分录领料单变更单信息 */
                DynamicObject stockChangeEntry = entryCol.get(j);
				/* 获取订单明细id */
                DynamicObject orderEntry = stockChangeEntry.getDynamicObject("entryorderentryid");

                // Rows without an order entry reference add nothing, and repeated order entries
                // are collapsed by the set.
                if (orderEntry != null) {
                    orderEntryList.add((Long)orderEntry.getPkValue());
                }
            }
        }
        // Mapping (3, 2) gives the process-route entity. Records are matched on mftentryseq and
        // keyed by that reference's primary key as a string, so two records on one order entry
        // keep only the last one loaded.
        DynamicObject[] manftechDyms = BusinessDataServiceHelper.load(
            getEntityName(3, 2, stockChangeName),
            MPDMMftGenStocksUtils.manftechSelectProperties().toString(),
            new QFilter[] {new QFilter("mftentryseq", "in", orderEntryList)});
        for (DynamicObject manftechDym : manftechDyms) {
            manftechMap.put(manftechDym.getDynamicObject("mftentryseq").getPkValue().toString(), manftechDym);
        }

        return manftechMap;
    }

    /**
     * 获取领料单变更记录的Map（map的key是变更单的分录id）
     * 
     * @param stockChangeBills
     *            领料单变更单动态对象。
     * @param stockChangeName
     *            变更单名称
     * @return Map <String, DynamicObject> 变更单
     */
    public static Map<String, DynamicObject> getStockChangeLogMap(DynamicObject[] stockChangeBills,
        String stockChangeName) {
        Map<String, DynamicObject> stockChangeMap = new HashMap<>(16);
        Set<String> stockChangeIdList = new HashSet<>();

        for (DynamicObject stockChangeBill : stockChangeBills) {
			/* 变更单分录 */
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");

			/* 变更单分录 */
            for (int j = 0; j < entryCol.size(); j++) {
                // Every entry id of every bill is collected, whether or not the row has a stock
                // number.
                stockChangeIdList.add(entryCol.get(j).getPkValue().toString());
            }
        }

        // Mapping (3, 4) gives the change-log entity. Each log is keyed by its stockchangeentryid,
        // so one change row maps to at most one log, the last loaded.
        DynamicObject[] stockDyms = BusinessDataServiceHelper.load(
            getEntityName(3, 4, stockChangeName),
            "entryidf,id,stockchangeentryid,billstatus",
            new QFilter[] {new QFilter("stockchangeentryid", "in", stockChangeIdList)});

        for (DynamicObject stockDym : stockDyms) {
            stockChangeMap.put(stockDym.getString("stockchangeentryid"), stockDym);
        }

        return stockChangeMap;
    }

    /**
     * 获取领料单分录所有定义的字段
     * 
     * @param stockChangeName
     *            变更单名称
     * @return Set <String> 领料单分录字段
     */
    public static Set<String> getAllStockEentryFields(String stockChangeName) {
		/* 主实体类型 */
        MainEntityType mainType = EntityMetadataCache
            .getDataEntityType(getEntityName(3, 1, stockChangeName));
        // The entry fields are read from the metadata of the requisition entity, found through
        // mapping (3, 1).
        EntityType subEntryType = mainType.getAllEntities().get("stockentry");
		/* 对象内字段 */
        Set<String> keySet = subEntryType.getFields().keySet();
        // setuplocation and isGroupNode are removed so they never enter the select string built by
        // selectStockProperties.
        keySet.remove("setuplocation");
        keySet.remove("isGroupNode");

        return keySet;
    }

    /**
     * 获取领料单表头所有定义的字段
     * 
     * @param stockChangeName
     *            变更单名称
     * @return Set <String> 领料单实体字段
     */
    public static Set<String> getAllStockFields(String stockChangeName) {
		/* 主实体类型 */
        MainEntityType mainType = EntityMetadataCache
            .getDataEntityType(getEntityName(3, 1, stockChangeName));
        // Only header fields are wanted, so the stockentry entry collection is removed from the
        // key set.
        Set<String> keySet = mainType.getFields().keySet();
        keySet.remove("stockentry");

        return keySet;
    }

    /**
     * 获取领料f7信息
     * 
     * @param stockChangeBills
     *            领料单变更动态对象。
     * @param stockName
     *            领料单名称。
     * @return Map <Object, DynamicObject> 领料信息。
     */
    public static Map<Object, DynamicObject> getStockF7Map(DynamicObject[] stockChangeBills, String stockName) {
		/* 主实体类型 */
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(stockName);
        // The stockentry data cache is cleared before loading, so the F7 query below reads current
        // rows.
        EntityType subEntryType = mainType.getAllEntities().get("stockentry");
        DynamicObject stockEntry = new DynamicObject(subEntryType);
        IDataEntityType dataEntityType = stockEntry.getDataEntityType();
        // 清除领料单分录的数据缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
        cacheManager.removeByDt();

        Map<Object, DynamicObject> stockF7Map = new HashMap<>(16);
        Set<Object> stockF7IdList = new HashSet<>();

		/* 获取领料单明细的领料单 */
        for (DynamicObject stockChangeBill : stockChangeBills) {
			/* 领料单变更单信息分录 */
            DynamicObjectCollection entryCol = stockChangeBill.getDynamicObjectCollection("stockentry");

            for (int j = 0; j < entryCol.size(); j++) {
                // stockentryid is stored as text and parsed with Long.parseLong, so an empty or
                // non-numeric value throws NumberFormatException and stops the whole lookup.
                Object entryidf = Long.parseLong(entryCol.get(j).getString("stockentryid"));

                stockF7IdList.add(entryidf);
            }
        }

        // The F7 entity name is the requisition name with "f7" appended. Only entryseq and qtytype
        // are loaded, and results are keyed by their raw primary key.
        DynamicObject[] stockDyms = BusinessDataServiceHelper.load(stockName + "f7", "entryseq,qtytype",
            new QFilter[] {new QFilter("id", "in", stockF7IdList)});
        for (DynamicObject stockDym : stockDyms) {
            stockF7Map.put(stockDym.getPkValue(), stockDym);
        }

        return stockF7Map;
    }

}
