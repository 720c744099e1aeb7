/*
 * Rebuilds the component entries of inner-outsourced stock bills from the stock bill of each one's
 * source order entry, then refills the entries from the consigned organization's material
 * production data. A first pass over the bills resets each header link to the order, checks that
 * all bills share one organization and gathers the ids needed for batch loading. A second pass
 * matches old stock entries to each bill by an "oprno_processseq" key. The matched entries go
 * through one BOTP push, stock bill to stock bill. A third pass routes each pushed bill back to
 * its order entry, recalculates quantities, dates, issue settings and warehouses, and replaces the
 * bill's entries with the recalculated ones.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class InnerProStocksUtils {

    /**
     * 获取内部委外的子件，反向调用组件清单.生成组件单的代码。
     */
    public static void expandGKStocks(List<DynamicObject> saveInnerProStocks, OrderBaseData baseData, String stockname) {
        // Zero means no organization has been seen yet. After the loop it holds the single shared
        // organization id and serves as the key for every material production lookup. It stays
        // zero if no bill carries an organization.
        Long orgId = 0L;
        // Ends up as the organization of the last bill in the list, which may be null. That one
        // value is later passed to setStockEntryWarehouse for every bill.
        DynamicObject mtfOrg = null;
        Set<Long> oprEntryIds = new HashSet<>(16);
        Set<Long> srcOrderEntryIds = new HashSet<>(16);
        // These three sets gather ids so that old stocks, routing data and bill types can each be
        // loaded in one batch after the loop, not once per bill.
        Set<Long> billtypeIds = new HashSet<>(16);
        for (DynamicObject stock : saveInnerProStocks) {
            // The bill type may still be a bare Long id. Such ids are collected here and swapped
            // for the loaded bill type objects in the second pass.
            Object billtype = stock.get("billtype");
            if (billtype instanceof Long) {
                billtypeIds.add((Long) billtype);
            }
            // The header link collection is emptied, and one row is then added pointing at the
            // pom_mftorder table. Both the source bill id and the source row id are set to the
            // bill's orderid.
            DynamicObjectCollection linkRows = stock.getDynamicObjectCollection("billhead_lk");
            linkRows.clear();
            if (linkRows.isEmpty()) {
                DynamicObject linkRow = linkRows.addNew();
                String orderName = "pom_mftorder";
                TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(orderName, orderName);
                linkRow.set("billhead_lk_stableid", srcTableDefine.getTableId());
                linkRow.set("billhead_lk_sbillid", stock.get("orderid"));
                linkRow.set("billhead_lk_sid", stock.get("orderid"));
            }
            mtfOrg = stock.getDynamicObject("org");
            if (mtfOrg != null) {
                // Every bill must belong to the same organization. The first non-null organization
                // fixes orgId, and a later bill with another one throws. For example,
                // organizations 100 then 200 fail, while 100, none, 100 passes.
                if (orgId != 0L && !orgId.equals((Long) mtfOrg.getPkValue())) {
                    throw new KDBizException(new ErrorCode("CardAutoGenerateStock", ResManager.loadKDString("不支持多个组织同时更新组件清单。", "InnerProStocksUtils_0",
                            "bd-mpdm-common", new Object[0])));
                }
                orgId = (Long) mtfOrg.getPkValue();
            }
            // baseData must hold an order entry for every bill's entry id, since the entry is
            // dereferenced without a null check. Its srcorderentryid points at the original order
            // entry whose stock bill is reused below.
            long orderEntryId = getOrderEntryId(stock);
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            long oprEntryId = orderEntry.getLong("oprentryid");
            oprEntryIds.add(oprEntryId);
            long srcOrderEntryId = orderEntry.getLong("srcorderentryid");
            srcOrderEntryIds.add(srcOrderEntryId);
        }
        // Keyed by source order entry id, with at most one old stock bill per entry.
        Map<Long, DynamicObject> srcOrderEntryId_oldStockObj = getOldStockMap(srcOrderEntryIds);
        // Gives each operation entry id its operation number and process sequence. The second pass
        // uses these to build the match key.
        Map<Long, Map<String, String>> oprentryid_dataMap = getOprEntryDataMap(oprEntryIds, "sfc_manftech");
        QFilter[] billTypeQf = new QFilter[]{new QFilter("id", "in", billtypeIds)};
        // The bill type objects come keyed by id, so the lookup at the swap below can use the raw
        // Long taken from the bill.
        Map<Object, DynamicObject> billtypeid_ObjMap = BusinessDataServiceHelper.loadFromCache("bos_billtype", billTypeQf);

        // Holds one map per old entry to push, with keys stockid and stockentryid. HashMap
        // equality is by content, so the same old entry matched by several bills is pushed only
        // once.
        Set<Map<String, Object>> stockMapSet = new HashSet<>(16);
        // Links each old stock id to the current order entry ids that matched it. After the push,
        // the results, which come grouped by source bill id, are routed back to their bills
        // through this map.
        Map<Long, List<Long>> srcStockId_innerOrderEntryId = new HashMap<>(16);
        for (DynamicObject stock : saveInnerProStocks) {
            Object billtype = stock.get("billtype");
            if (billtype instanceof Long) {
                stock.set("billtype", billtypeid_ObjMap.get(billtype));
            }
            long orderEntryId = getOrderEntryId(stock);
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            long oprEntryId = orderEntry.getLong("oprentryid");
            Map<String, String> dataMap = oprentryid_dataMap.get(oprEntryId);
            // The match key is operation number and process sequence joined by "_"; for example,
            // oprno "20" with processseq "1" gives "20_1". The literal fallback is used when no
            // routing data exists for the operation entry.
            String oprKey = "_oprentryid";
            if (dataMap != null) {
                String oprno = dataMap.get("oprno");
                String processseq = dataMap.get("processseq");
                oprKey = oprno + "_" + processseq;
            }
            //相对应的原单据行
            long srcOrderEntryId = orderEntry.getLong("srcorderentryid");
            DynamicObject oldStock = srcOrderEntryId_oldStockObj.get(srcOrderEntryId);
            if (oldStock != null) {
                // Each old entry whose key equals the bill's key is queued for the push. The order
                // entry id is added once per matching entry, so the same id can appear more than
                // once in the list.
                DynamicObjectCollection stockEntryColl = oldStock.getDynamicObjectCollection("stockentry");
                if (stockEntryColl != null) {
                    for (DynamicObject oldStockEntry : stockEntryColl) {
                        String oprno = oldStockEntry.getString("oprno");
                        String processseq = oldStockEntry.getString("processseq");
                        String keyStr = oprno + "_" + processseq;
                        if (oprKey.equals(keyStr)) {
                            Map<String, Object> stockDataMap = new HashMap<>(2);
                            stockDataMap.put("stockid", oldStock.getPkValue());
                            stockDataMap.put("stockentryid", oldStockEntry.getPkValue());
                            stockMapSet.add(stockDataMap);
                            List<Long> orderEntryIds = srcStockId_innerOrderEntryId.computeIfAbsent(oldStock.getLong("id"), e -> new ArrayList<>());
                            orderEntryIds.add(orderEntryId);
                        }
                    }
                }
            }
        }
        // When nothing matched, no push happens and every bill keeps the entries it already had.
        if (!stockMapSet.isEmpty()) {
            // The push creates new stock bills from the selected old entries, grouped by the old
            // stock id each came from.
            Map<Long, List<DynamicObject>> oldStockId_newStockObjMap = getBotpStockMap(stockMapSet, "pom_mftstock");
            for (Map.Entry<Long, List<DynamicObject>> entry : oldStockId_newStockObjMap.entrySet()) {
                Long srcStockId = entry.getKey();
                List<DynamicObject> innerStocks = entry.getValue();
                List<Long> innerOrderEntryIds = srcStockId_innerOrderEntryId.get(srcStockId);
                // For each recorded order entry id, the bills are scanned for the one carrying
                // that id. The break after the entries are replaced stops the scan at the first
                // bill handled.
                for (Long innerOrderEntryId : innerOrderEntryIds) {
                    for (DynamicObject stock : saveInnerProStocks) {
                        long orderEntryId = getOrderEntryId(stock);
                        //如果都是同一个单据行，直接赋值
                        if (innerOrderEntryId.equals(orderEntryId)) {
                            DynamicObject innerorderEntry = baseData.getOrderEntry(innerOrderEntryId);
                            long oprEntryId = innerorderEntry.getLong("oprentryid");
                            Map<String, String> dataMap = oprentryid_dataMap.get(oprEntryId);
                            // The key is rebuilt the same way as in the second pass, so that the
                            // pushed bills can be matched by operation as well.
                            String oprKey = "_oprentryid";
                            if (dataMap != null) {
                                String oprno = dataMap.get("oprno");
                                String processseq = dataMap.get("processseq");
                                oprKey = oprno + "_" + processseq;
                            }
                            DynamicObject innerStock = null;
                            // The break only leaves the entry loop, and scanning goes on across
                            // the candidates. So innerStock ends up as the last pushed bill that
                            // has an entry with the matching key.
                            for (DynamicObject candidate : innerStocks) {
                                DynamicObjectCollection stockEntryColl = candidate.getDynamicObjectCollection("stockentry");
                                if (stockEntryColl != null) {
                                    for (DynamicObject oldStockEntry : stockEntryColl) {
                                        String oprno = oldStockEntry.getString("oprno");
                                        String processseq = oldStockEntry.getString("processseq");
                                        String keyStr = oprno + "_" + processseq;
                                        if (oprKey.equals(keyStr)) {
                                            innerStock = candidate;
                                            break;
                                        }
                                    }
                                }
                            }
                            // If no pushed bill fits, this bill keeps its current entries and the
                            // scan moves on to the next bill.
                            if (innerStock == null) {
                                continue;
                            }
                            DynamicObject transactproduct = stock.getDynamicObject("transactiontypeid");
                            // Loss is considered only when the bill has a transaction type with
                            // isconsiderloss set; otherwise it stays false.
                            boolean isconsiderloss = false;
                            if (transactproduct != null) {
                                isconsiderloss = transactproduct.getBoolean("isconsiderloss");
                            }
                            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
                            // The bill's own entry collection is emptied here. It is refilled from
                            // the pushed bill's entries once every entry has been recalculated.
                            DynamicObjectCollection oldStockEntryColl = stock.getDynamicObjectCollection("stockentry");
                            //清空原数据
                            oldStockEntryColl.clear();
                            DynamicObjectCollection innerStockEntryColl = innerStock.getDynamicObjectCollection("stockentry");
                            //物料带出的默认值
                            Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(16);
                            Map<Long, Object> orgMasterWastMap = new HashMap<>(16);
                            Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
                            Set<Long> supplyOrgIdSet = new HashSet<>(16);
                            Set<Long> masterSet = new HashSet<>(16);
                            orgMasterMap.put(orgId, masterSet);
                            //获取组织下的物料生产信息
                            for (DynamicObject stockEntry : innerStockEntryColl) {
                                //物料
                                DynamicObject oldMaterial = stockEntry.getDynamicObject("materialid");
                                Object masterid = oldMaterial.getDynamicObject("masterid").getPkValue();
                                masterSet.add((Long) masterid);
                            }

                            // After this call, orgMaterialMftInfoMap under orgId must be a map
                            // from master id to a production info DynamicObject. If it is not, or
                            // a master is absent from it, the bill fails with one of the two
                            // errors below.
                            CreateStockUtils.getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMasterMap, supplyOrgIdSet);
                            //循环物料分录


                            for (DynamicObject stockEntry : innerStockEntryColl) {
                                //物料
                                DynamicObject oldMaterial = stockEntry.getDynamicObject("materialid");
                                Object masterid = oldMaterial.getDynamicObject("masterid").getPkValue();
                                Object materialMftInfoMapo = orgMaterialMftInfoMap.get(orgId);
                                if (materialMftInfoMapo instanceof Map) {
                                    Map<Long, Object> materialMftInfoMapoMap = (Map) materialMftInfoMapo;
                                    Object newMftMaterialInfoObj = materialMftInfoMapoMap.get(masterid);
                                    if (newMftMaterialInfoObj instanceof DynamicObject) {
                                        DynamicObject newMftMaterialInfo = (DynamicObject) newMftMaterialInfoObj;
                                        // The material is replaced by the production info object.
                                        // The supply org, warehouse, location and out-storage
                                        // fields are then copied from it.
                                        stockEntry.set("materialid", newMftMaterialInfo);
                                        DynamicObject supply = newMftMaterialInfo.getDynamicObject("supplyorgunitid");
                                        stockEntry.set("supplyorgid", supply);
                                        stockEntry.set("warehouseid", newMftMaterialInfo.get("warehouse"));
                                        stockEntry.set("location", newMftMaterialInfo.get("location"));
                                        //获取工作中心排序单仓库
                                        setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
                                        stockEntry.set("isstockallot", newMftMaterialInfo.get("isstockallot"));
                                        stockEntry.set("outorgunitid", newMftMaterialInfo.get("outstorageunit"));
                                        stockEntry.set("outwarehouseid", newMftMaterialInfo.get("outwarehouse"));
                                        stockEntry.set("outlocation", newMftMaterialInfo.get("outwarelocation"));
                                        String issuemode = newMftMaterialInfo.getString("issuemode");
                                        // Three production info issue mode codes are turned into
                                        // the entry's letters A, B and C. Any other code leaves
                                        // the pushed value as it was.
                                        switch (issuemode) {
                                            case "11010": {
                                                stockEntry.set("issuemode", "A");
                                                break;
                                            }
                                            case "11050": {
                                                stockEntry.set("issuemode", "B");
                                                break;
                                            }
                                            case "11040": {
                                                stockEntry.set("issuemode", "C");
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        stockEntry.set("isbulkmaterial", newMftMaterialInfo.get("isbulkmaterial"));
                                        String isbackflush = newMftMaterialInfo.getString("isbackflush");
                                        stockEntry.set("isbackflush", isbackflush);
                                        // The backflush time is cleared first. It is copied from
                                        // the transaction type only when the backflush flag is "B"
                                        // and a transaction type exists.
                                        stockEntry.set("backflushtime", null);
                                        if ("B".equals(isbackflush) && transactproduct != null) {
                                            stockEntry.set("backflushtime", transactproduct.get("backflushtime"));
                                        }
                                        stockEntry.set("iskeypart", newMftMaterialInfo.get("iskeypart"));
                                        //订单分录的计划开始时间。
                                        Date planbegintime = orderEntry.getDate("planbegintime");
                                        //订单分录的计划完成时间。
                                        Date planendtime = orderEntry.getDate("planendtime");
                                        // The demand date is derived from the order entry's
                                        // planned start and end times.
                                        stockEntry.set("demanddate", CreateStockByBomUtils.getDemandDate(null, planbegintime, stockEntry, planendtime));
                                        boolean isprocedure = transactproduct != null && transactproduct.getBoolean("isprocedure");
                                        // Without a transaction type flagged isprocedure, the
                                        // entry is collapsed onto process sequence "1" and
                                        // operation "10", and all operation-specific fields are
                                        // cleared.
                                        if (!isprocedure) {
                                            stockEntry.set("processseq", "1");
                                            stockEntry.set("oprno", "10");
                                            stockEntry.set("machiningtype", null);
                                            stockEntry.set("workprocedureid", null);
                                            stockEntry.set("operationdesc", null);
                                            stockEntry.set("oprworkcenter", null);
                                            stockEntry.set("outsupplier", null);
                                            stockEntry.set("workstation", null);
                                        }
                                        DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
                                        String qtyType = stockEntry.getString("qtytype");
                                        // The use ratio is stored as a percentage and turned into
                                        // a fraction at scale 4 with rounding mode 4 (HALF_UP).
                                        // For example, 12.345 becomes 0.1235.
                                        BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(new BigDecimal("100"), 4, 4);
                                        BigDecimal orderQty = orderEntry.getBigDecimal("baseqty");
                                        BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");
                                        BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");
                                        // The standard quantity is computed from the unit, the
                                        // quantity type, the ratio fraction, the order entry's
                                        // base quantity and the numerator and denominator. It is
                                        // set before being read back as the base for the demand
                                        // quantity.
                                        stockEntry.set("standqty", MPDMMftGenStocksUtils.calculateStandQty(unit, qtyType, useratio, orderQty, qtynumerator, qtydenominator));
                                        // The unit must be present. Its precision defaults to 2
                                        // when the unit has none.
                                        int precision = unit.get("precision") == null ? 2 : unit.getInt("precision");
                                        BigDecimal standqty = stockEntry.getBigDecimal("standqty");
                                        BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
                                        BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
                                        // The wastage formula precedence is as follows: an
                                        // org/master setting from baseData wins. Otherwise it is
                                        // "B" when loss is considered and an empty string when it
                                        // is not.
                                        String wastagerateformula = "B";
                                        DynamicObject material = stockEntry.getDynamicObject("materialid");
                                        String orgMasterWast = baseData.getOrgMasterWast(orgId, material.getDynamicObject("masterid").getLong("id"));
                                        if (orgMasterWast != null) {
                                            wastagerateformula = orgMasterWast;
                                        } else if (!isconsiderloss) {
                                            wastagerateformula = "";
                                        }
                                        stockEntry.set("demandqty", MPDMMftGenStocksUtils.calculateDemadQty(precision, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula));
                                        stockEntry.set("sourcetype", "B");
                                        Boolean isquotacontrol = newMftMaterialInfo.getBoolean("isquotacontrol");
                                        // With quota control, the bounds scale the demand by the
                                        // percentage limits. For example, demand 100 with a high
                                        // limit of 10 gives 100 × 1.1000 = 110, and a low limit of
                                        // 5 gives 100 × 0.9500 = 95. Without quota control, both
                                        // bounds equal the demand.
                                        if (isquotacontrol) {
                                            stockEntry.set("overissuecontrl", "B");
                                            stockEntry.set("issinhighlimit", newMftMaterialInfo.get("issinhighlimit"));
                                            stockEntry.set("extraratioqty", stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.add(newMftMaterialInfo.getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100), 4, 4))));
                                            stockEntry.set("issinlowlimit", newMftMaterialInfo.get("issinlowlimit"));
                                            stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE.subtract(newMftMaterialInfo.getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100), 4, 4))));
                                        } else {
                                            stockEntry.set("overissuecontrl", "A");
                                            stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
                                            stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
                                        }
                                        // Both quantities are derived from fields already set on
                                        // the entry, so they must follow the demand and bound
                                        // calculations.
                                        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
                                        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
                                        //组件分录的下推关系
                                        DynamicObjectCollection linkRows = stockEntry.getDynamicObjectCollection("stockentry_lk");
                                        //清空关联关系
                                        linkRows.clear();
                                        if (linkRows.isEmpty()) {
                                            DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                                            String orderName = "pom_mftorder";
                                            TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(orderName, orderName);
                                            linkRow.set("stockentry_lk_stableid", srcTableDefine.getTableId());
                                            linkRow.set("stockentry_lk_sbillid", stock.get("orderid"));
                                            linkRow.set("stockentry_lk_sid", orderEntryId);
                                            linkRows.add(linkRow);
                                        }
                                    } else {
                                        // The error names the material by its master number, or by
                                        // an empty string when the material has no master.
                                        String number = "";
                                        if (oldMaterial.getDynamicObject("masterid") != null) {
                                            number = oldMaterial.getDynamicObject("masterid").getString("number");
                                        }
                                        ErrorCode errorCode = new ErrorCode("nullMftMaterialInfo", String.format(ResManager.loadKDString("物料（编码：%s）在该受托组织下无可用的物料生产信息。", "InnerProStocksUtils_1",
                                                "bd-mpdm-common", new Object[0]), number));
                                        throw new KDBizException(errorCode, new Object[0]);
                                    }
                                } else {
                                    ErrorCode errorCode = new ErrorCode("nullMftMaterialInfo", ResManager.loadKDString("该受托组织下无可用物料生产信息。", "InnerProStocksUtils_2",
                                            "bd-mpdm-common", new Object[0]));
                                    throw new KDBizException(errorCode, new Object[0]);
                                }
                            }
                            //更新组件清单行
                            oldStockEntryColl.addAll(innerStockEntryColl);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取任务单分录ID
     */
    private static long getOrderEntryId(DynamicObject stock) {
        // The order entry id may arrive as a loaded object, as a Long or as a numeric String. Any
        // other value, including null, gives 0.
        Object orderentryidObj = stock.get("orderentryid");
        long orderEntryId = 0L;
        if (orderentryidObj instanceof DynamicObject) {
            orderEntryId = ((DynamicObject) orderentryidObj).getLong("id");
        } else if (orderentryidObj instanceof Long) {
            orderEntryId = stock.getLong("orderentryid");
        } else if (orderentryidObj instanceof String) {
            orderEntryId = Long.parseLong(orderentryidObj.toString());
        }
        return orderEntryId;
    }

    /**
     * Queries the given entity for operation sub-entries with the given ids. It returns, per
     * operation entry id, a map holding "oprno" and "processseq", the latter read from oprparent.
     * A null set throws NullPointerException, and a repeated id keeps its last row.
     */
    public static Map<Long, Map<String, String>> getOprEntryDataMap(Set<Long> oprEntryIds, String entity) {
        Objects.requireNonNull(oprEntryIds);
        Map<Long, Map<String, String>> oprentryid_dataMap = new HashMap<>(16);
        QFilter[] qf = new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)};
        String selects = "oprentryentity.id,oprentryentity.oprno oprno,oprentryentity.oprparent oprparent";
        String algoKey = "InnerProStocksUtils.getOprEntryDataMap";
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selects, qf, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Map<String, String> dataMap = new HashMap<>(2);
                dataMap.put("oprno", next.getString("oprno"));
                dataMap.put("processseq", next.getString("oprparent"));
                oprentryid_dataMap.put(next.getLong("oprentryentity.id"), dataMap);
            }
        }
        return oprentryid_dataMap;
    }

    /**
     * 按原订单分录ID加载组件清单，键为订单分录ID
     */
    private static Map<Long, DynamicObject> getOldStockMap(Set<Long> srcOrderEntryIds) {
        // Works in two steps: a light query collects the ids of pom_mftstock bills whose order
        // entry is in the set, and a full load then brings in their entries. If several bills
        // share one order entry, the one put last replaces the earlier ones in the map.
        Objects.requireNonNull(srcOrderEntryIds);
        QFilter[] qf = new QFilter[]{new QFilter("orderentryid.id", "in", srcOrderEntryIds)};
        String algoKey = "InnerProStocksUtils.getOldStockMap";
        String selects = "id,orderentryid.id";
        Set<Long> stockIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "pom_mftstock", selects, qf, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                stockIds.add(next.getLong("id"));
            }
        }
        Map<Long, DynamicObject> srcOrderEntryId_oldStockObj = new HashMap<>(16);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("pom_mftstock");
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockIds.toArray(), type);
        for (DynamicObject stock : stocks) {
            long orderEntryId = stock.getLong("orderentryid.id");
            srcOrderEntryId_oldStockObj.put(orderEntryId, stock);
        }

        return srcOrderEntryId_oldStockObj;
    }


    /**
     * 通过分录ID 获取BOTP下推的目标单ID
     *
     * @param stockName   目标单
     */
    private static Map<Long, List<DynamicObject>> getBotpStockMap(Set<Map<String, Object>> stockMapSet, String stockName) {
        // Both source and target are the given entity, so the push converts selected stock entries
        // into new stock bills under a fixed conversion rule id. Each (stockid, stockentryid) pair
        // becomes one selected row. On failure it throws with the message built from the push
        // result. On success it groups the target bills by their sourcebillid field.
        Map<Long, List<DynamicObject>> botpStockMap = new HashMap<>(16);
        // 单据转换参数，源单，目标单，源单实体主键，源单单据体主键
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(stockName);
        // The push runs with rights granted, and a conversion report is requested so that errors
        // can be read from the result.
        pushArgs.setHasRight(true);
        // 指定转换规则
        pushArgs.setRuleId("1485510711827303424");
        // 生成下推报告
        pushArgs.setBuildConvReport(true);
        pushArgs.setSourceEntityNumber(stockName);
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (Map<String, Object> stockMap : stockMapSet) {
            // Null maps in the set are skipped rather than turned into empty selected rows.
            if (stockMap != null) {
                ListSelectedRow srcBill = new ListSelectedRow();
                srcBill.setPrimaryKeyValue(stockMap.get("stockid"));
                srcBill.setEntryPrimaryKeyValue(stockMap.get("stockentryid"));
                srcBill.setEntryEntityKey("stockentry");
                needPushRows.add(srcBill);
            }
        }
        pushArgs.setSelectedRows(needPushRows);
        // 调用下推接口
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockName);
        if (pushResult.isSuccess()) {
            // 获取下推后的单据，按源单ID分组
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            for (DynamicObject targetBillObj : targetBillObjs) {
                List<DynamicObject> targetBillObjList = botpStockMap.computeIfAbsent(targetBillObj.getLong("sourcebillid"), e -> new ArrayList<>());
                targetBillObjList.add(targetBillObj);
            }
        } else {
            throw new KDBizException(new ErrorCode("StockAutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)));
        }
        return botpStockMap;

    }

    /**
     * Does nothing when the entry's backflush flag is "A". Otherwise it reads the warehouse source
     * setting for the organization, from baseData's warehouse org map keyed by the org id as a
     * string, or from the app parameter fwarehousesource when baseData is null. Only the value "0"
     * triggers the override: the order entry's work center warehouse first, then the entry's
     * operation work center, and else warehouse and location are both cleared.
     */
    private static void setStockEntryWarehouse(DynamicObject mtfOrg, DynamicObject stockEntry, DynamicObject orderEntry, OrderBaseData baseData) {
        String stockName = "pom_mftstock";
        if ("A".equals(stockEntry.getString("isbackflush"))) {
            return;
        }
        // With no organization, the setting is looked up under id 0.
        Long pk = 0L;
        if (mtfOrg != null) {
            pk = (Long) mtfOrg.getPkValue();
        }
        // The cache is local to one call. It only spares a second lookup within that call, for
        // example when the order and operation work centers share an id.
        Map<String, Object> cacheMap = new HashMap<>(16);
        Object warehousesource;
        //系统参数：物料需求单仓库来源
        if (baseData != null) {
            Map<String, Object> warehouseOrgMap = baseData.getWarehouseOrgMap();
            warehousesource = warehouseOrgMap.get(pk.toString());
        } else {
            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(pk, stockName);
            warehousesource = pmAppParameterMap.get("fwarehousesource");
        }
        if (warehousesource != null && "0".equals(warehousesource.toString())) {
            //先获取工作中心的工作中心黑仓
            DynamicObject workCenter = null;
            if (orderEntry.containsProperty("workcenter")) {
                workCenter = orderEntry.getDynamicObject("workcenter");
            }
            // An order entry without a work center gives id 0, and the lookup is then skipped.
            Long wcID = (workCenter == null) ? Long.valueOf("0") : (Long) workCenter.getPkValue();
            if (wcID != 0) {
                // Without baseData, work centers are fetched through WorkcenterQueryHelper; with
                // it, through baseData's cached work center map.
                if (baseData == null) {
                    if (cacheMap.containsKey("wh_" + wcID)) {
                        workCenter = (DynamicObject) cacheMap.get("wh_" + wcID);
                    } else {
                        workCenter = WorkcenterQueryHelper.getDataCacheByID(wcID);
                        cacheMap.put("wh_" + wcID, workCenter);
                    }
                } else {
                    //从缓存中获取信息
                    workCenter = baseData.getWcBlackWHMap(wcID);
                }
            }
            //获取物料的工作中心的工作中心黑仓
            Object workCenterEntry = null;
            if (stockEntry.containsProperty("oprworkcenter")) {
                workCenterEntry = stockEntry.get("oprworkcenter");
            }
            Long entryWcID = 0L;
            if (workCenterEntry != null) {
                // The operation work center may be a loaded object or a bare Long id.
                if (workCenterEntry instanceof DynamicObject) {
                    entryWcID = (Long) ((DynamicObject) workCenterEntry).getPkValue();
                } else {
                    entryWcID = (Long) workCenterEntry;
                }
            }
            DynamicObject workCenterEntryDym = null;
            if (entryWcID != 0) {
                if (baseData == null) {
                    if (cacheMap.containsKey("wh_" + entryWcID)) {
                        workCenterEntryDym = (DynamicObject) cacheMap.get("wh_" + entryWcID);
                    } else {
                        workCenterEntryDym = WorkcenterQueryHelper.getDataCacheByID(entryWcID);
                        cacheMap.put("wh_" + entryWcID, workCenterEntry);
                    }
                } else {
                    workCenterEntryDym = baseData.getWcBlackWHMap(entryWcID);
                }
            }

            // The order entry's work center takes precedence. The operation work center is used
            // only when the first has no warehouse.
            if (workCenter != null && workCenter.get("warehouse") != null) {
                stockEntry.set("warehouseid", workCenter.get("warehouse"));
                stockEntry.set("location", workCenter.get("location"));
            } else if (workCenterEntryDym != null && workCenterEntryDym.get("warehouse") != null) {
                stockEntry.set("warehouseid", workCenterEntryDym.get("warehouse"));
                stockEntry.set("location", workCenterEntryDym.get("location"));
            } else {
                stockEntry.set("warehouseid", null);
                stockEntry.set("location", null);
            }
        }
    }
}
