/*
 * Decides which work-order entries may be closed, closes them, and resets linked picking bills.
 * getOrderCloseMapByAutoFlag loads orders whose billstatus is "C" for the requested entry ids and
 * checks them against transaction-type close rules, operation statuses and, in auto mode, child
 * entries. It returns a map keyed by entry pk with flags, the entry object and the bill number,
 * and writes blocked entries' messages into the caller's infoMap. closeOrder takes that map and
 * the map from getStockMap. It closes matching entries and their children, saves, evicts the entry
 * cache, clears WIP on picking bills when closeclear is set, and fires the close and book-date
 * events.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * 工单关闭 关闭类型校验
 *
 */
public class OrderCloseUtils {

    private static final Log logger = LogFactory.getLog(OrderCloseUtils.class);

    /**
     * Keys of the entity-name map built by setEntityName; ENTITY_ORDER is also the key
     * getOrderCloseMapByAutoFlag reads to pick the order entity.
     */
    private static final String ENTITY_ORDER = "orderEntity";
    private static final String ENTITY_STOCK = "stockEntity";
    private static final String ENTITY_OUTREQ = "reqoutEntity";

    /**
     * 根据订单分录对象获取领料分录信息
     *
     * @param orderEntryidSet 工单分录id
     * @param stockEntity 领料单实体
     * @return 工单分录id与领料单的映射
     */
    public static Map<Object, DynamicObject> getStockMap(final Set<Object> orderEntryidSet, String stockEntity) {

        // Keyed by the pk of each picking bill's orderentryid reference; if two bills point at the
        // same entry, the one loaded later replaces the earlier.
        Map<Object, DynamicObject> stockMap = new HashMap<>(16);
        QFilter filter2 = new QFilter("orderentryid", "in", orderEntryidSet);
        // clearStockWipqty reads actissueqty, feedingqty, rejectedqty and iscannegative and writes
        // wipqty and useqty, so these fields must stay in this list.
        DynamicObject[] stocks = BusinessDataServiceHelper
            .load(stockEntity, "stockentry,orderentryid,stockentry.iscannegative,stockentry.wipqty,stockentry.actissueqty,stockentry.feedingqty,"
                    + "stockentry.rejectedqty,stockentry.useqty,stockentry.iskeypart", new QFilter[] {filter2});
        for (DynamicObject stock : stocks) {
            stockMap.put(stock.getDynamicObject("orderentryid").getPkValue(), stock);
        }
        return stockMap;
    }

    /**
     * 根据事务类型关闭状态控制工单是否可关闭 autoFlag true 自动关闭 false 手工关闭
     *
     * @param orderEntryidSet 工单分录对象
     * @return 事务类型和分录对象
     */
    public static Map<Object, Map<String, Object>> getOrderCloseMapByAutoFlag(Map<Long, List<String>> infoMap, final Set<Long> orderEntryidSet, Map<String, String> entityMap, boolean autoFlag) {
        // Result is keyed by order entry pk; each value holds isprocedure, controlscope,
        // closeclear, optional "1" markers, "dym" and billno.
        Map<Object, Map<String, Object>> orderMap = new HashMap<>(20);

        logger.info("getOrderCloseMapByAutoFlag------autoFlag:" , autoFlag);
        // 工单分录
        QFilter orderQfilter = new QFilter("treeentryentity.id", "in", orderEntryidSet);
        // Only orders whose billstatus is "C" are loaded, so entries of orders in any other status
        // never reach the result.
        orderQfilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityMap.get(ENTITY_ORDER),
                "billno,transactiontype,transactiontype.isautoclose,transactiontype.autoclosebypro,"
                        + "transactiontype.isprocedure,transactiontype.controlscope,transactiontype.closeclear,treeentryentity,"
                        + "treeentryentity.pickstatus,treeentryentity.taskstatus,treeentryentity.pid",
                new QFilter[] {orderQfilter});
        Set<Long> transactionSet = new HashSet<>(20);
        // With no matching order the result is empty and infoMap is left unchanged.
        if (orders.length <= 0) {
            String errmsg = ResManager.loadKDString("工单关闭，未找到工单数据，请检查数据的正确性。", "OrderCloseUtils_1", "bd-mpdm-common");
            logger.info(errmsg);
            return orderMap;
        }
        for (DynamicObject order : orders) {
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            transactionSet.add(transactiontype.getLong("id"));
        }

        // 联副产品
        Map<Long, List<DynamicObject>> treeMap = getAutoclosebyproData(orders);

        // 事务类型
        QFilter filter1 = new QFilter("id", "in", transactionSet);
        Map<Long, Map<String, String>> transactiontypeMap = new HashMap<>(20);
        // For each transaction type id this keeps the configured oprstatus, pickstatus and
        // taskstatus strings; the manual-mode checks below test them with indexOf.
        try (DataSet dataSet =
                 QueryServiceHelper.queryDataSet("queryTransactiontype", entityMap.get("transactEntity"),
                         "id,isforceclose,isprocedure,oprstatus,taskstatus,pickstatus,controlscope",
                         new QFilter[] {filter1}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                Long id = row.getLong("id");

                // 工序可关闭状态
                Map<String, String> statusMap = new HashMap<>(20);
                statusMap.put("oprstatus", row.getString("oprstatus"));
                statusMap.put("pickstatus", row.getString("pickstatus"));
                statusMap.put("taskstatus", row.getString("taskstatus"));
                transactiontypeMap.put(id, statusMap);
            }
        }

        // 工序
        Map<Long, Map<String, String>> manftechMap = new HashMap<>(20);
        QFilter filter2 = new QFilter("mftentryseq.id", "in", orderEntryidSet);
        // For each order entry id this collects the distinct operation statuses of its process
        // routes; the inner map is used as a set, status mapped to itself.
        try (DataSet dataSet1 = QueryServiceHelper.queryDataSet("querySfcManftech", entityMap.get("manftechEntity"),
                "id,oprentryentity.id,oprentryentity.oprstatus,mftentryseq.id", new QFilter[] {filter2}, "")) {
            while (dataSet1.hasNext()) {
                Row row = dataSet1.next();

                // 分录id
                Long mftentryid = row.getLong("mftentryseq.id");

                // 工序分录id
                Long entryid = row.getLong("oprentryentity.id");

                // Only rows with a positive operation entry id add a status.
                if (entryid > 0) {
                    // 工序可关闭状态
                    String oprstatus = row.getString("oprentryentity.oprstatus");
                    if (manftechMap.containsKey(mftentryid)) {
                        Map<String, String> statusMap = manftechMap.get(mftentryid);
                        statusMap.put(oprstatus, oprstatus);
                        manftechMap.put(mftentryid, statusMap);
                    } else {
                        Map<String, String> statusMap = new HashMap<>(20);
                        statusMap.put(oprstatus, oprstatus);
                        manftechMap.put(mftentryid, statusMap);
                    }
                }
            }
        }
        for (DynamicObject order : orders) {
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            // In auto mode an order whose transaction type does not allow auto close is skipped as
            // a whole, only logged, with nothing written to infoMap.
            if (autoFlag && !transactiontype.getBoolean("isautoclose")) {
                // 工单 %1$s 未开启自动关闭
                String errmsg = String.format(
                        ResManager.loadKDString("工单关闭，工单%1$s生产事务类型未开启自动关闭。", "OrderCloseUtils_2",
                                "bd-mpdm-common"),
                        order.getString("billno"));
                logger.info(errmsg);
                continue;
            }

            // 联副产品
            boolean autoclosebypro = transactiontype.getBoolean("autoclosebypro");

            Long tranid = (Long)transactiontype.getPkValue();

            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject orderEntry : orderEntrys) {
                Long entryid = (Long)orderEntry.getPkValue();
                // A loaded order carries all its entries, so entries outside the requested set are
                // ignored here.
                if (orderEntryidSet.contains(entryid)) {
                    String pickstatus = orderEntry.getString("pickstatus");
                    String taskstatus = orderEntry.getString("taskstatus");
                    // In auto mode an entry passes only if its pick status is ENDWORK or
                    // SOMEENDWORK and its task status is "C"; for example ENDWORK with task status
                    // "B" is logged and skipped.
                    if (autoFlag && ((!ManuBillPickStatusEnum.ENDWORK.getValue().equals(pickstatus) && !ManuBillPickStatusEnum.SOMEENDWORK.getValue().equals(pickstatus)) ||

                        !StringUtils.equals(taskstatus, "C"))) {
                        logger.info(String.format("工单关闭时根据工单分录id获取工单对应的事务类型和分录对象数据被过滤，"+"id:%s,任务状态：%s,领料状态:%s", orderEntry.getPkValue().toString(), taskstatus, pickstatus));
                        continue;
                    }
                    Map<String, Object> orderEntryMap = new HashMap<>(16);
                    orderEntryMap.put("isprocedure", transactiontype.getBoolean("isprocedure"));
                    orderEntryMap.put("controlscope", transactiontype.getString("controlscope"));
                    orderEntryMap.put("closeclear", transactiontype.getBoolean("closeclear"));

                    // Manual mode only records "1" markers for statuses the transaction type does
                    // not list; this method does not reject those entries, it leaves them to the
                    // caller.
                    if (transactiontypeMap.containsKey(tranid)) {
                        Map<String, String> tranMap = transactiontypeMap.get(tranid);
                        if (!autoFlag) {
                            // 任意状态下可关闭控制
                            if (StringUtils.isNotBlank(tranMap.get("pickstatus"))
                                && tranMap.get("pickstatus").indexOf(pickstatus) < 0) {
                                orderEntryMap.put("pickstatus", "1");
                            }
                            if (StringUtils.isNotBlank(tranMap.get("taskstatus"))
                                && tranMap.get("taskstatus").indexOf(taskstatus) < 0) {
                                orderEntryMap.put("taskstatus", "1");
                            }
                            // Runs only for procedure-controlled transaction types whose entry has
                            // operation rows; one disallowed operation status is enough, hence the
                            // break.
                            if (manftechMap.containsKey(entryid)
                                && transactiontype.getBoolean("isprocedure")) {
                                Map<String, String> manftechStatusMap = manftechMap.get(entryid);
                                for (Map.Entry<String, String> manftch : manftechStatusMap.entrySet()) {
                                    String key = manftch.getKey();
                                    if (StringUtils.isNotBlank(tranMap.get("oprstatus"))
                                        && tranMap.get("oprstatus").indexOf(key) < 0) {
                                        orderEntryMap.put("oprstatus", "1");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // 自动关闭时联副产品关闭状态校验
                    if (autoFlag && autoclosebypro) {
                        List<DynamicObject> list = treeMap.get(entryid);
                        List<String> tempInfoList = new ArrayList<>(8);
                        if (null != list && !list.isEmpty()) {
                            for (DynamicObject dentry : list) {
                                String protaskstatus = dentry.getString("taskstatus");
                                if (!StringUtils.equals(protaskstatus, "C")) {
                                    tempInfoList.add(String.format(ResManager.loadKDString("工单关闭时根据工单分录id获取工单对应的事务类型和分录对象数据被过滤，开启自动关闭"
                                            + "考虑联副产品数据校验未通过，id：%1$s，任务状态：%2$s。", "OrderCloseUtils_3", "bd-mpdm-common"),orderEntry.getPkValue().toString(), protaskstatus));
                                }
                            }
                        }
                        if (!tempInfoList.isEmpty()) {
                            // Any list already stored under this entry id is replaced.
                            infoMap.put(entryid, tempInfoList);
                            continue;
                        }
                    }
                    // The loaded entry object itself is stored, together with the bill number, for
                    // the caller.
                    orderEntryMap.put("dym", orderEntry);
                    orderEntryMap.put("billno", order.getString("billno"));
                    orderMap.put(orderEntry.getPkValue(), orderEntryMap);
                    logger.info(String.format("根据工单分录id获取工单对应的事务类型和分录对象获得:%s", orderEntry.getPkValue().toString()));
                }
            }
        }

        return orderMap;
    }

    /**
     * 关闭工单
     *
     * @param orderMap
     * @param stockMap
     */
    public static void closeOrder(Map<Object, Map<String, Object>> orderMap, Map<Object, DynamicObject> stockMap,
                                  String orderEntityId) {
        // An empty map returns before any load, save or event.
        if (orderMap.isEmpty()) {
            return;
        }
        long currentUserId = UserServiceHelper.getCurrentUserId();
        List<String> orderbillnos = new ArrayList<>(16);
        Set<Long> orderEntryIds = new HashSet<>(16);
        logger.info(String.format("工单关闭，入参数据:%s" , orderMap.keySet().toString()));
        // 工单分录
        QFilter orderQfilter = new QFilter("treeentryentity.id", "in", orderMap.keySet());
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntityId, "billno,treeentryentity.producttype,"
            + "treeentryentity.bizstatus,treeentryentity.closetime,treeentryentity.closer,treeentryentity.pid", new QFilter[] {orderQfilter});
        for (DynamicObject order : orders) {
            // The bill number is added for each loaded order, even one with no entry closed below.
            orderbillnos.add(order.getString("billno"));
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCol) {
                // Only entries listed in the map with product type "C" are closed directly; their
                // child entries are closed through updateStatusByMainProduct.
                if (orderMap.containsKey(entry.getPkValue()) && "C".equals(entry.getString("producttype"))) {
                    entry.set("bizstatus", "C");
                    entry.set("closetime", new Date());
                    entry.set("closer", currentUserId);
                    // Only directly closed entries go into orderEntryIds, so the book-date event
                    // does not list the child entries closed with them.
                    orderEntryIds.add(entry.getLong("id"));
                    logger.info(String.format("工单关闭，分录ID为:%s", entry.getPkValue().toString()));
                    updateStatusByMainProduct(entryCol, entry.getPkValue());
                }
            }
        }
        // All loaded orders are saved in one call, including orders whose entries were not
        // changed.
        SaveServiceHelper.update(orders);

        // 刷新分录缓存
        DynamicObjectCollection entryEntity = orders[0].getDynamicObjectCollection("treeentryentity");
        if (!entryEntity.isEmpty()) {
            IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }

        // 清空领料单在制数量
        List<DynamicObject> stockList = new ArrayList<>(16);
        // Runs over every key in orderMap and picks the picking bill only when closeclear is true
        // and getStockMap found a bill for that entry pk.
        for (Map.Entry<Object, Map<String, Object>> entry : orderMap.entrySet()) {

            Object key = entry.getKey();
            Map<String, Object> value = entry.getValue();
            if ((boolean)value.get("closeclear") && stockMap.get(key) != null) {
                stockList.add(stockMap.get(key));
            }
        }
        if (!stockList.isEmpty()) {
            clearStockWipqty(stockList);
        }

        // The close event fires only for the pom_mftorder entity; any other order entity skips it.
        if (StringUtils.equals("pom_mftorder",orderEntityId)){
            // 触发生产工单关闭事件
            Map<String,Object> calparam = new HashMap<>();
            calparam.put("mftorderentryids",orderMap.keySet());
            calparam.put("mftorderbillnos",orderbillnos);
            calMaccService(calparam);
        }

        // 触发设置关闭日期事件
        if (!orderEntryIds.isEmpty()) {
            Map<String, Object> calparam = new HashMap<>(20);
            calparam.put("orderentryids", orderEntryIds);
            calparam.put("modetype", "closebookdate");
            calparam.put("pageEntity", orderEntityId);
            calparam.put("optype", "shut");
            String jsonString = JSON.toJSONString(calparam);
            logger.info(String.format("start invoke mftorder.setbookdate:%s", jsonString));
            EventServiceHelper.triggerEventSubscribe("mftorder.setbookdate", jsonString);
        }
    }

    /**
     * 清空领料单在制数量及可用数量
     *
     * @param stockList
     */
    private static void clearStockWipqty(List<DynamicObject> stockList) {
        // Per picking-bill entry, wipqty becomes 0 and useqty becomes actissueqty + feedingqty -
        // rejectedqty. For example 10 + 2 - 3 gives 9, or 0 when negatives are allowed.
        DynamicObject[] stocks = stockList.toArray(new DynamicObject[stockList.size()]);
        for (DynamicObject stock : stocks) {
            DynamicObjectCollection stockEntryDym = stock.getDynamicObjectCollection("stockentry");
            if (null != stockEntryDym) {
                for (int i = 0; i < stockEntryDym.size(); i++) {
                    DynamicObject stockEntry = stockEntryDym.get(i);
                    BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
                    BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");
                    BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");
                    // 清空在制数量
                    stockEntry.set("wipqty", 0);
                    if (stockEntry.getBoolean("iscannegative")) {
                        stockEntry.set("useqty", 0);
                    } else {
                        stockEntry.set("useqty",
                            actissueQty.add(feedingQty).subtract(rejectedQty));
                    }

                }
            }
        }
        // All given picking bills are saved in one call after every entry is reset.
        SaveServiceHelper.update(stocks);
    }

    /**
     * Serialises the parameters to JSON and raises the event "pom_mftorder.closeorder"; closeOrder
     * passes mftorderentryids and mftorderbillnos.
     */
    public static void calMaccService(Map<String,Object> calcParam) {
        String jsonString = JSON.toJSONString(calcParam);
        EventServiceHelper.triggerEventSubscribe("pom_mftorder.closeorder", jsonString);
    }

    /**
     * 获取自定义实体名称
     */
    public static Map<String, String> setEntityName(String orderEntity) {
        // "om_mftorder" selects the om_ order and stock entities and im_mdc_omoutbill. Any other
        // value, null included, falls back to the pom_ entities and im_mdc_mftproorder.
        Map<String, String> entityMap = new HashMap<>(16);
        if ("om_mftorder".equals(orderEntity)) {
            entityMap.put(ENTITY_ORDER, "om_mftorder");
            entityMap.put(ENTITY_STOCK, "om_mftstock");
            entityMap.put(ENTITY_OUTREQ, "im_mdc_omoutbill");
        } else {
            entityMap.put(ENTITY_ORDER, "pom_mftorder");
            entityMap.put(ENTITY_STOCK, "pom_mftstock");
            entityMap.put(ENTITY_OUTREQ, "im_mdc_mftproorder");
        }
        return entityMap;
    }

    /**
     * 按主产品分录id分组联副产品分录
     *
     * @param orders 工单
     * @return 主产品分录id与联副产品分录的映射
     */
    public static Map<Long, List<DynamicObject>> getAutoclosebyproData(DynamicObject[] orders) {
        // Groups entries by their pid, where 0 means no parent. For example entries 101 and 102
        // with pid 100 give {100: [101, 102]}.
        Map<Long, List<DynamicObject>> treeMap = new HashMap<>(16);

        for (DynamicObject order : orders) {
            // 联副产品数据
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");

            boolean autoclosebypro = transactiontype.getBoolean("autoclosebypro");
            if (autoclosebypro) {
                DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderEntry : orderEntrys) {
                    Long pid = orderEntry.getLong("pid");
                    // 联产品主id
                    if (pid != 0) {
                        if (treeMap.containsKey(pid)) {
                            List<DynamicObject> list = treeMap.get(pid);
                            list.add(orderEntry);
                            treeMap.put(pid, list);
                        } else {
                            List<DynamicObject> list = new ArrayList<>(10);
                            list.add(orderEntry);
                            treeMap.put(pid, list);
                        }
                    }
                }
            }
        }
        return treeMap;
    }

    /**
     * Closes each entry of the same order whose pid equals the given main entry pk, with the same
     * status, time and user as the main entry; equals needs the pid and the pk to be the same
     * type.
     */
    private static void updateStatusByMainProduct(final DynamicObjectCollection entryCol, final Object pkValue) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject entry = entryCol.get(j);
            // 如果是联副产品的话联动关闭
            if (entry.get("pid").equals(pkValue)) {
                entry.set("bizstatus", "C");
                entry.set("closetime", new Date());
                entry.set("closer", currentUserId);
            }
        }
    }
}
