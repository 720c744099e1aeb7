/*
 * Decides which order entries may be closed, records why the others may not, and can close the
 * rest. checkPushInfoAndClose gets the candidate entries from
 * OrderCloseUtils.getOrderCloseMapByAutoFlag, keyed by entry id, and picks the entity set for the
 * mode with getMftModeEntity. It then queries each downstream entity of that mode for open bills
 * that point at those entries. Each hit adds a message to infoMap (entry id to reason list) and
 * removes the entry from orderMap. Manual-status and component checks follow, and when asked,
 * OrderCloseUtils.closeOrder closes whatever is left in orderMap.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Stateless static helper: orderMap and infoMap are passed from method to method and changed in
 * place, so the order of the filtering steps decides which reasons are recorded.
 */
public class OrderCloseTplUtils {

    private final static Log logger = LogFactory.getLog(OrderCloseTplUtils.class);


    private static String orderEntity  ="pom_mftorder";	//生产工单
    private static String stockEntity = "pom_mftstock";	 //组件清单


    /**
     * 生产订单关闭，查找下游单据：
     */
    private static Map<String, String> getPushBillMap() {
        // Maps each production downstream entity id to its localized reason. It is used only for
        // mode "1". Because it is a HashMap, entities are checked in hash order rather than
        // insertion order, and that order is the order in which reasons pile up in an entry's
        // list.
        Map<String, String> BILLANDNAMECORRESPODINGMAP = new HashMap<>();
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftmanuinbill", ResManager.loadKDString("存在未审核的完工入库单。",
                "OrderCloseTplUtils_0", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftreturnbill", ResManager.loadKDString("存在未审核的完工退库单。",
                "OrderCloseTplUtils_1", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftproorder", ResManager.loadKDString("存在未审核的生产领料单。",
                "OrderCloseTplUtils_2", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftreturnorder", ResManager.loadKDString("存在未审核的生产退料单。",
                "OrderCloseTplUtils_3", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftfeedorder", ResManager.loadKDString("存在未审核的生产补料单。",
                "OrderCloseTplUtils_4", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("sfc_manftech", ResManager.loadKDString("下游工序计划中存在工序状态未全部完工或作废的工序。",
                "OrderCloseTplUtils_5", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("sfc_processreportbill", ResManager.loadKDString("存在未审核的工序汇报单。",
                "OrderCloseTplUtils_6", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("pom_mftorderreport", ResManager.loadKDString("存在未审核的工单汇报单。",
                "OrderCloseTplUtils_7", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("pom_xmftstock", ResManager.loadKDString("存在未审核的组件清单变更单。",
                "OrderCloseTplUtils_8", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("pom_xmftorder", ResManager.loadKDString("存在未审核的生产工单变更单。",
                "OrderCloseTplUtils_9", "bd-mpdm-common"));
        BILLANDNAMECORRESPODINGMAP.put("sfc_reportresource_adjust", ResManager.loadKDString("存在未审核的汇报资源调整单。",
                "OrderCloseTplUtils_10", "bd-mpdm-common"));
        return BILLANDNAMECORRESPODINGMAP;
    }



    /**
     * Outsourced (mode "2") downstream entities. Element 0 is the reason message and element 1 is
     * the field path on that entity that stores the order entry id; the path is both the selected
     * column and the filter field of the query.
     */
    private static Map<String, String[]> getPushOmBilMap() {
        Map<String, String[]> BILLANDINFOCORRESPODINGMAP = new HashMap<>();
        BILLANDINFOCORRESPODINGMAP.put("om_processreport", new String[] {
                ResManager.loadKDString("存在未审核的委外工序汇报单。", "OrderCloseTplUtils_22", "bd-mpdm-common"), "sumentry.manufactureentryid" });
        BILLANDINFOCORRESPODINGMAP.put("im_mdc_omcmplinbill", new String[] {
                ResManager.loadKDString("存在未审核的委外完工入库单。", "OrderCloseTplUtils_23", "bd-mpdm-common"), "billentry.manuentryid" });
        BILLANDINFOCORRESPODINGMAP.put("im_mdc_omoutbill", new String[] {
                ResManager.loadKDString("存在未审核的委外领料单。", "OrderCloseTplUtils_24", "bd-mpdm-common"), "billentry.manuentryid" });
        BILLANDINFOCORRESPODINGMAP.put("im_mdc_omreturnbill", new String[] {
                ResManager.loadKDString("存在未审核的委外退料单。", "OrderCloseTplUtils_25", "bd-mpdm-common"), "billentry.manuentryid" });
        BILLANDINFOCORRESPODINGMAP.put("im_mdc_omfeedbill", new String[] {
                ResManager.loadKDString("存在未审核的委外补料单。", "OrderCloseTplUtils_26", "bd-mpdm-common"), "billentry.manuentryid" });
        BILLANDINFOCORRESPODINGMAP.put("om_xmftorder", new String[] {
                ResManager.loadKDString("存在未审核的委外工单变更单。", "OrderCloseTplUtils_27", "bd-mpdm-common"), "treeentryentity.srcbillentryid" });
        BILLANDINFOCORRESPODINGMAP.put("om_xmftstock", new String[] {
                ResManager.loadKDString("存在未审核的委外组件清单变更。", "OrderCloseTplUtils_28", "bd-mpdm-common"), "stockentry.entryorderentryid" });
        BILLANDINFOCORRESPODINGMAP.put("pm_purapplybill", new String[] {
                ResManager.loadKDString("存在未审核的委外采购申请单。", "OrderCloseTplUtils_29", "bd-mpdm-common"), "billentry.mftorderentryid" });
        BILLANDINFOCORRESPODINGMAP.put("pm_purorderbill", new String[] {
                ResManager.loadKDString("存在未审核的委外采购订单。", "OrderCloseTplUtils_30", "bd-mpdm-common"), "billentry.mftorderentryid" });

        return BILLANDINFOCORRESPODINGMAP;
    }

    /**
     * 生产订单关闭，查找下游单据：
     */
    private static Map<String, String[]> getPushPropBillMap() {
        // Mode "9" counterpart of the production map: same messages and resource keys, plus the
        // entry-id field path. prop_manftech is matched through mftentryseq.id and the stock bills
        // through billentry.manuentryid.
        Map<String, String[]> BILLANDNAMECORRESPODINGMAP = new HashMap<>();
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftmanuinbill", new String[] { ResManager.loadKDString(
                "存在未审核的完工入库单。",
                "OrderCloseTplUtils_0", "bd-mpdm-common"),"billentry.manuentryid"});
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftreturnbill", new String[] { ResManager.loadKDString(
                "存在未审核的完工退库单。",
                "OrderCloseTplUtils_1", "bd-mpdm-common"),"billentry.manuentryid"});
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftproorder", new String[] { ResManager.loadKDString(
                "存在未审核的生产领料单。",
                "OrderCloseTplUtils_2", "bd-mpdm-common"),"billentry.manuentryid"});
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftreturnorder", new String[] { ResManager.loadKDString(
                "存在未审核的生产退料单。",
                "OrderCloseTplUtils_3", "bd-mpdm-common"),"billentry.manuentryid"});
        BILLANDNAMECORRESPODINGMAP.put("im_mdc_mftfeedorder", new String[] { ResManager.loadKDString(
                "存在未审核的生产补料单。",
                "OrderCloseTplUtils_4", "bd-mpdm-common"),"billentry.manuentryid"});
        BILLANDNAMECORRESPODINGMAP.put("prop_manftech", new String[] { ResManager.loadKDString(
                "下游工序计划中存在工序状态未全部完工或作废的工序。",
                "OrderCloseTplUtils_5", "bd-mpdm-common"),"mftentryseq.id"});

        return BILLANDNAMECORRESPODINGMAP;
    }



    /**
     * 复制 orderMap，内层 map 逐项复制，并去掉 dym 项
     * @param orderMap，原工单map
     * @return 复制后的 orderMap
     */
    private static Map<Object, Map<String, Object>> orderMapDeepCopy(Map<Object, Map<String, Object>> orderMap){
        // Builds new outer and inner maps, so removing an entry from one outer map leaves the
        // other intact. The inner values themselves are shared, not copied. Every inner key "dym"
        // is dropped; the copy is only used for queries, id scans and field reads, which do not
        // need it.
        Map<Object, Map<String, Object>> deepOrderMap = new HashMap<>(16);
        for (Map.Entry<Object,Map<String, Object>> orderEntry : orderMap.entrySet()) {
            Object orderKey = orderEntry.getKey();
            Map<String, Object> orderVal = orderEntry.getValue();
            Map<String, Object> deepOrderValMap = new HashMap<>(16);
            for (Map.Entry<String, Object> orderValEntry : orderVal.entrySet()) {
                String orderValKey = orderValEntry.getKey();
                if(StringUtils.equals(orderValKey, "dym")){continue;}
                Object orderValMap = orderValEntry.getValue();
                deepOrderValMap.put(orderValKey, orderValMap);
            }
            deepOrderMap.put(orderKey,deepOrderValMap);
        }
        return deepOrderMap;
    }

    /**
     * 查找订单分录下游数据，判断订单分录是否关闭
     * 返回不可关闭原因
     *
     * @param orderEntryidSet: 生产订单分录id的集合
     * @param modetype: 订单类型、模式的名称
     * @return 返回不可关闭原因
     */
    public static  Map<Long, List<String>> checkPushInfoAndClose(Set<Long> orderEntryidSet, String modetype, boolean closeOpFlag, String closeorder) {
        // key: 生产订单分录id
        // value: 生产订单分录的不可关闭原因
        Map<Long, List<String>> infoMap = new HashMap<>(16);
        // 无可关闭的
        if (orderEntryidSet == null || orderEntryidSet.isEmpty()) {
            // With no ids, nothing is queried or closed and the empty map is returned.
            return infoMap;
        }
        // Start time, used only in the elapsed-time log after the candidates are loaded.
        Long getOrderCloseMap = System.currentTimeMillis();
        // Entity names for the mode. An unknown mode falls back to the production entities, so the
        // stock and close steps still have an entity to use.
        Map<String, String> entityMap = getMftModeEntity(modetype);
        // infoMap is handed in with the ids. The returned map holds the candidate entries that the
        // later steps shrink and finally close.
        Map<Object, Map<String, Object>> orderMap = OrderCloseUtils.
                getOrderCloseMapByAutoFlag(infoMap, orderEntryidSet, entityMap, closeOpFlag);
        logger.info(String.format("工单关闭进行数据过滤，传参:%s", orderMap.keySet().toString()));
        // The copy is taken before any filtering. Every downstream query runs on it, so an entry
        // already removed from orderMap by an earlier entity is still checked against the later
        // ones and can gather several reasons. orderMap alone decides what gets closed.
        Map<Object, Map<String, Object>> orderMapCopy = orderMapDeepCopy(orderMap);

        // With no candidates there is nothing to check or close; any reasons already placed in
        // infoMap are logged and returned.
        if (null == orderMap || null==orderMapCopy || orderMap.isEmpty()){
            //如果orderMap为空，那么订单不可以修改成已关闭
            if (!infoMap.isEmpty()) {
                logger.error("工单自动关闭->infoMap:" + infoMap.toString());
            }
            return infoMap;
        }
        logger.info("工单自动关闭->查找对应的工单   过滤掉未完全领料的分录，耗时："+(System.currentTimeMillis() - getOrderCloseMap));
        logger.info(String.format("工单自动关闭->查找对应的工单过滤掉未完全领料的分录，传参:%s", orderMapCopy.keySet().toString()));

        // Mode branches: "1" production, "2" outsourced, "9" prop. "4" deliberately skips
        // downstream checks. Any other mode, such as "3" or "7", also runs no loop here but still
        // goes through the status and stock steps below.
        if ("1".equals(modetype)) {
            // 按生产下游做过滤
            Map<String, String> pushBillMap = getPushBillMap();
            for (Entry<String, String> m : pushBillMap.entrySet()) {
                String key = m.getKey();
                String value = m.getValue();
                // When closeOpFlag is false, the process-plan completion check against
                // sfc_manftech is left out; every other production entity is still checked.
                if(!closeOpFlag&&"sfc_manftech".equals(key)){
                    continue;
                }

                // Returns the entry ids, as strings, of open bills in this entity, and
                // dealFilerData then records the message and drops those ids from orderMap.
                Set<String> filterList = filterUnAuditBillByEntityId(infoMap, orderMapCopy, key);
                dealFilerData(orderMap, filterList, infoMap, value, key);
            }
        } else if ("4".equals(modetype)) {
            // 该模式不校验下游单据
        } else if ("2".equals(modetype)) {
            // 委外订单过滤
            // 按生产下游做过滤
            Map<String, String[]> pushBillMap = getPushOmBilMap();
            for (Entry<String, String[]> m : pushBillMap.entrySet()) {
                String key = m.getKey();
                String[] value = m.getValue();
                String info = value[0];
                String srcBillEntryIdName = value[1];
                // Uses the outsourced query overload, whose filter comes from
                // genOMFilterByEntityId and filters on the field path from the map rather than one
                // chosen inside the method.
                Set<String> filterList = filterUnAuditBillByEntityId(orderMapCopy, key, srcBillEntryIdName);
                dealFilerData(orderMap, filterList, infoMap, info);
            }
        } else if ("9".equals(modetype)) {
            // 按 prop 下游单据做过滤
            Map<String, String[]> pushBillMap = getPushPropBillMap();
            for (Entry<String, String[]> m : pushBillMap.entrySet()) {
                String key = m.getKey();
                String[] value = m.getValue();
                String info = value[0];
                String srcBillEntryIdName = value[1];
                // Prop query: same flow as the outsourced branch, with the filter built by
                // genPropFilterByEntityId.
                Set<String> filterList = filterUnAuditPropBillByEntityId(orderMapCopy, key, srcBillEntryIdName);
                dealFilerData(orderMap, filterList, infoMap, info);
            }
        }

        // The status check only runs when closeOpFlag is false. It sees orderMap after the
        // downstream filtering, so entries already blocked do not get this extra message.
        if (!closeOpFlag){
            dealCloseData(orderMap, infoMap);
        }

        // Components are loaded for every candidate in the copy, whatever closeOpFlag is, because
        // closeOrder below also receives this map.
        Map<Object, DynamicObject> stockMap = OrderCloseUtils.getStockMap(orderMapCopy.keySet(),
                entityMap.get("stockEntity"));
        if (closeOpFlag){
            // Component return check only when closeOpFlag is true. It scans the copy, so
            // already-blocked entries can receive this reason too, and qualifying ones still in
            // orderMap are removed.
            filterUnProStock(orderMapCopy, orderMap, stockMap, infoMap);
        }

        // Only closeorder "1" actually closes entries; any other value makes the call a pure check
        // that returns the reasons.
        if ("1".equals(closeorder)){
            if (closeOpFlag && "2".equals(modetype)){
                // For outsourced orders closed with closeOpFlag true, entries with unfinished
                // process plans are removed from orderMap without any entry in infoMap, so they
                // are neither closed nor reported in the result.
                checkOmMftTechnics(orderMap);/*检验工序计划是否已完工*/
            }
            // 调用工单关闭接口
            Long startcloseOrder = System.currentTimeMillis();
            logger.info(String.format("准备调用工单关闭接口，传参:%s",  orderMap.keySet().toString()));

            // Closes exactly the entries still in orderMap after all filters, passing the
            // component map and the mode's order entity.
            OrderCloseUtils.closeOrder(orderMap, stockMap, entityMap.get("orderEntity"));
            logger.info("工单自动关闭->将符合关闭条件的工单分录关闭总耗时：" + (System.currentTimeMillis() - startcloseOrder));
        }
        if (!infoMap.isEmpty()) {
            logger.error("工单自动关闭->infoMap:" + infoMap.toString());
        }
        // Entries missing from this map were not blocked by any check here; whether they were
        // closed depends on closeorder.
        return infoMap;
    }

    /**
     * 根据模式获取实体
     *
     * @param modetype:
     * @return 实体标识的map
     **/
    private static Map<String, String> getMftModeEntity(String modetype) {
        // Keys read in the shown code are stockEntity and orderEntity; the other keys are only
        // passed along inside the map. Mode "3" sets neither tableName nor manftechEntity, so
        // lookups of those keys give null for it.
        Map<String, String> entityMap = new HashMap<>(20);
        // A switch on a null String throws NullPointerException, so modetype must not be null.
        switch (modetype) {
            case "1":
                // 生产工单
                entityMap.put("transactEntity", "mpdm_transactproduct");
                entityMap.put("tableName", "t_pom_mftorderentry");
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");
                entityMap.put("orderEntity", "pom_mftorder");
                entityMap.put("stockEntity", "pom_mftstock");
                entityMap.put("manftechEntity", "sfc_manftech");
                break;
            case "2":
                // 委外工单
                entityMap.put("transactEntity", "mpdm_transactproduct");
                entityMap.put("tableName", "t_om_mftorderentry");
                entityMap.put("reqoutEntity", "im_mdc_omoutbill");
                entityMap.put("orderEntity", "om_mftorder");
                entityMap.put("stockEntity", "om_mftstock");
                entityMap.put("manftechEntity", "om_mfttechnics");
                break;
            case "3":
                // 委外工单（委外事务类型）
                entityMap.put("transactEntity", "mpdm_transactout");
                entityMap.put("reqoutEntity", "im_mdc_omoutbill");
                entityMap.put("orderEntity", "om_mftorder");
                entityMap.put("stockEntity", "om_mftstock");
                break;
            case "7":
                // 维修工单
                entityMap.put("transactEntity", "mpdm_transactproduct");
                entityMap.put("tableName", "t_pom_mroorderentry");
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");
                entityMap.put("orderEntity", "pom_mroorder");
                entityMap.put("stockEntity", "pom_mrostock");
                entityMap.put("manftechEntity", "sfc_mromanuftech");
                break;
            case "9":
                // prop 工单
                entityMap.put("transactEntity", "mpdm_transactproduct");
                entityMap.put("tableName", "t_prop_mftorderentry");
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");
                entityMap.put("orderEntity", "prop_mftorder");
                entityMap.put("stockEntity", "prop_mftstock");
                entityMap.put("manftechEntity", "prop_manftech");
                break;
            default:
                // 默认按生产
                entityMap.put("transactEntity", "mpdm_transactproduct");
                entityMap.put("tableName", "t_pom_mftorderentry");
                entityMap.put("reqoutEntity", "im_mdc_mftproorder");
                entityMap.put("orderEntity", "pom_mftorder");
                entityMap.put("stockEntity", "pom_mftstock");
                entityMap.put("manftechEntity", "sfc_manftech");
                break;
        }
        return entityMap;
    }

    /**
     * 处理生产订单不可关闭数据，并把这些数据从orderMap中移除
     *
     * @param orderMap:    生产订单的map集合，主要修改这个集合
     * @param filterList:  不可关闭的分录id集合
     * @param infoMap:     被筛选掉的数据id及其原因
     * @param info:        被筛选的原因
     */
    private static void dealFilerData(Map<Object, Map<String, Object>> orderMap, Set<String> filterList,
                                      Map<Long, List<String>> infoMap, String info, String entityKey) {
        // Nothing happens for a null map or an empty filter set; infoMap must not be null when ids
        // are present.
        if (null != orderMap && null != filterList && filterList.size() > 0) {
            logger.info(String.format("准备过滤数据:%s,原因：%s", filterList.toString(), info));
            for (String id : filterList) {
                // Blank ids, including nulls from the query, are skipped; a non-numeric id makes
                // Long.parseLong throw NumberFormatException.
                if (StringUtils.isNotBlank(id)) {
                    Long idL = Long.parseLong(id);
                    // The message is appended, so an entry hit by several entities collects all
                    // their messages in hash-map order.
                    List<String> infoList = infoMap.get(idL);
                    if (null == infoList) {
                        List<String> tempInfoList = new ArrayList<>();
                        tempInfoList.add(info);
                        infoMap.put(idL, tempInfoList);
                    } else {
                        infoList.add(info);
                    }
                    // Keys are compared as strings because query results are strings while map
                    // keys may be Long; for example key 1001L matches "1001". The scan does not
                    // stop at a match, so each id costs a full pass over orderMap.
                    for (Iterator<Entry<Object, Map<String, Object>>> iterator = orderMap.entrySet().iterator(); iterator
                            .hasNext();) {
                        Entry<Object, Map<String, Object>> item = iterator.next();
                        if (null != item) {
                            Object idInMap = item.getKey();
                            if (null != idInMap && StringUtils.equals(idInMap.toString(), id)) {
                                iterator.remove();
                                logger.info(String.format("生产工单关闭过滤数据：%s,原因:%s", id, info));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 手工关闭时，领料状态、任务状态或工序状态为1的分录不可关闭，记录原因并从orderMap中移除
     *
     * @param orderMap:    生产订单的map集合，主要修改这个集合
     * @param infoMap:     被筛选掉的数据id及其原因
     */
    private static void dealCloseData(Map<Object, Map<String, Object>> orderMap, Map<Long, List<String>> infoMap) {
        if (null != orderMap) {
            // A set, so an entry with several statuses equal to "1" is recorded once. For example,
            // pickstatus "1" and taskstatus "1" give one message, not two.
            Set<Object> closeSet = new HashSet<>(20);
            String message = ResManager.loadKDString("“领料状态”、“任务状态”、“工序状态”不在手工关闭参数值范围内。",
                    "OrderCloseTplUtils_31", "bd-mpdm-common") + "\n";
            logger.info(String.format("准备过滤数据:工单手工关闭,原因：%s", message));
            for (Entry<Object, Map<String, Object>> mentry : orderMap.entrySet()) {
                Object key = mentry.getKey();
                Map<String, Object> value = mentry.getValue();
                // Entries with a null inner map are never blocked here.
                if (value != null) {
                    // 拿出map中的待比较的值
                    Object pickstatus = value.get("pickstatus");// 领料状态
                    Object taskstatus = value.get("taskstatus");// 任务状态
                    Object oprstatus = value.get("oprstatus");// 工序状态
                    // Values are compared through toString, so both the String "1" and a number 1
                    // match.
                    if (pickstatus != null && "1".equals(pickstatus.toString())) {
                        closeSet.add(key);
                    }
                    if (taskstatus != null && "1".equals(taskstatus.toString())) {
                        closeSet.add(key);
                    }
                    if (oprstatus != null && "1".equals(oprstatus.toString())) {
                        closeSet.add(key);
                    }
                }
            }
            for (Object closeid : closeSet) {
                // NumberUtils.toLong returns 0 for a key that does not parse, so such a key would
                // be recorded under 0 and not be removed by the string match below.
                Long pid = NumberUtils.toLong(closeid.toString());
                List<String> infoList = infoMap.get(pid);
                if (null == infoList) {
                    List<String> tempInfoList = new ArrayList<>();
                    tempInfoList.add(message);
                    infoMap.put(pid, tempInfoList);
                } else {
                    infoList.add(message);
                }
                // Same full-scan removal as in dealFilerData, matching on the string form of the
                // id.
                for (Iterator<Entry<Object, Map<String, Object>>> iterator = orderMap.entrySet().iterator(); iterator
                        .hasNext();) {
                    Entry<Object, Map<String, Object>> item = iterator.next();
                    if (null != item) {
                        Object idInMap = item.getKey();
                        if (null != idInMap && StringUtils.equals(idInMap.toString(), pid.toString())) {
                            iterator.remove();
                            logger.info(String.format("工单关闭过滤数据：%s,原因:%s", pid.toString(), message));
                        }
                    }
                }
            }
        }
    }


    /**
     * 过滤组件清单中“退料”为是且 wipqty 大于0 的分录；控制范围为B时仅校验关键件
     *
     * @param orderMap
     * @param infoMap
     */
    private static void filterUnProStock(Map<Object, Map<String, Object>> copyOrderMap,
                                         Map<Object, Map<String, Object>> orderMap, Map<Object, DynamicObject> stockMap,
                                         Map<Long, List<String>> infoMap) {

        // Walks the copy, so entries already dropped from orderMap are still checked and can
        // receive this reason.
        if (!copyOrderMap.isEmpty()) {
            String info = ResManager.loadKDString("对应的组件清单存在“退料”为是且未完全退料的分录。",
                    "OrderCloseTplUtils_21", "bd-mpdm-common");
            // Reassigned for every entry; the value from the previous entry is never carried over
            // because each entry reads its own controlscope.
            String controlscope = "";// 控制范围：A、C 校验所有组件，B 仅校验关键件
            List<Object> orderEntryList = new ArrayList<>(16);
            for (Entry<Object, Map<String, Object>> entry : copyOrderMap.entrySet()) {
                Object key = entry.getKey();
                Map<String, Object> value = entry.getValue();
                // The cast requires controlscope to be a String or null; a null value falls into
                // the no-check case below.
                controlscope = (String) value.get("controlscope");
                DynamicObject dynamicObject = stockMap.get(key);
                if (null != dynamicObject) {
                    DynamicObjectCollection stockEntrys = dynamicObject.getDynamicObjectCollection("stockentry");
                    // A or C checks every component flagged iscannegative; B checks only key parts
                    // among them; any other value, null included, skips the entry. For example,
                    // with B, a component with iscannegative true, iskeypart false and wipqty 5
                    // does not block the entry.
                    if (!"C".equals(controlscope) && !"A".equals(controlscope)) {
                        if ("B".equals(controlscope)) {
                            for (DynamicObject stockEntry : stockEntrys) {
                                if (stockEntry.getBoolean("iscannegative")) {
                                    // 关键件且 wipqty 大于0 则不可关闭
                                    if (stockEntry.getBoolean("iskeypart") && stockEntry.getBigDecimal("wipqty")
                                            .compareTo(BigDecimal.ZERO) > 0) {
                                        orderEntryList.add(key);
                                    }
                                }
                            }
                        }
                    } else {
                        for (DynamicObject stockEntry : stockEntrys) {
                            if (stockEntry.getBoolean("iscannegative")) {
                                // Under A or C, any return-flagged component with wipqty above
                                // zero blocks the entry, key part or not.
                                if (stockEntry.getBigDecimal("wipqty").compareTo(BigDecimal.ZERO) > 0) {
                                    orderEntryList.add(key);
                                }
                            }
                        }
                    }
                }
            }
            // An entry is added once per qualifying component, so one entry can appear here more
            // than once.
            for (Object orderEntryId : orderEntryList) {
                // A missing or empty list is replaced by a new one, and an existing non-empty list
                // is appended to in place.
                List<String> infoList = infoMap.get(orderEntryId);
                if (null != infoList && infoList.size() > 0) {
                    infoList.add(info);
                } else {
                    infoList = new ArrayList<>(10);
                    infoList.add(info);
                }
                // The cast requires the order-map keys to be Long; a key of any other type throws
                // ClassCastException here.
                infoMap.put((Long) orderEntryId, infoList);
                // Removed only if still present; entries blocked earlier keep their place only in
                // infoMap.
                if (null != orderMap.get(orderEntryId)) {
                    orderMap.remove(orderEntryId);
                    logger.info(String.format("生产工单关闭过滤数据：%s,原因:%s", orderEntryId, info));
                }
            }
        }

    }


    /**
     * 查询下游实体中符合过滤条件的单据，返回其关联的工单分录id
     *
     * @param orderMap
     * @param entityid
     * @return
     */
    private static Set<String> filterUnAuditBillByEntityId(Map<Long, List<String>> infoMap, Map<Object, Map<String, Object>> orderMap,
                                                           String entityid) {
        // Production-side query: picks the entity's entry-id field, builds the filter and returns
        // matching entry ids as strings.
        Set<String> result = new HashSet<>(10);
        // An empty candidate map returns an empty set without querying.
        if (orderMap.isEmpty()) {
            return result;
        }
        // The default field fits the im_mdc stock bills. The second if-chain is independent of the
        // first, so it overrides the path for the change and adjustment bills.
        String orderEntryName = "billentry.manuentryid";
        if ("sfc_manftech".equals(entityid)) {
            orderEntryName = "mftentryseq.id";
        } else if ("sfc_processreportbill".equals(entityid)) {
            orderEntryName = "sumentry.manufactureentryid";
        } else if ("pom_mftorderreport".equals(entityid)) {
            orderEntryName = "sumentry.mftentryid";
        }
        if ("pom_xmftstock".equals(entityid)) {
            orderEntryName = "stockentry.entryorderentryid";
        } else if ("pom_xmftorder".equals(entityid)) {
            // 工单变更单先取srcbillentryid
            orderEntryName = "treeentryentity.srcbillentryid";
        } else if ("sfc_reportresource_adjust".equals(entityid)) {
            orderEntryName = "sumentry.manufactureentryid";
        }
        QFilter filter = genFilterByEntityId(orderMap, entityid, orderEntryName);
        // Selects only the entry-id column; try-with-resources closes the DataSet even when
        // reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PomOrderCloseUtilsFilter", entityid, orderEntryName,
                new QFilter[] { filter }, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Values are read as strings and may be null; dealFilerData skips blank ids.
                String id = row.getString(orderEntryName);
                result.add(id);
            }
            if (null != result && result.size() > 0) {
                logger.info(String.format("工单关闭时校验下游未审核的%s数据，过滤数据：%s", entityid, result.toString()));
            }
        }
        return result;
    }

    /**
     * 细化过滤条件
     *
     * @param orderMap
     * @param entityid
     * @param orderEntryName
     * @return
     */
    private static QFilter genFilterByEntityId(Map<Object, Map<String, Object>> orderMap, String entityid,
                                               String orderEntryName) {
        // Process plans count as open when an operation is not in status F, has report method 1008
        // and is not marked invalid.
        if ("sfc_manftech".equals(entityid)) {
            QFilter filter = new QFilter(orderEntryName, "in", orderMap.keySet());
            filter.and(new QFilter("oprentryentity.oprstatus", "!=", "F"));
            filter.and(new QFilter("oprentryentity.oprctrlstrategy.reportmethod", "=", "1008"));
            filter.and(new QFilter("oprentryentity.oprinvalid", "=", "0"));
            return filter;
        }else if ("sfc_processreportbill".equals(entityid)) {
            QFilter profilter = new QFilter(orderEntryName, "in", orderMap.keySet());
            // Bills whose billstatus is not C match; the messages report these as unapproved.
            profilter.and(new QFilter("billstatus", "!=", "C"));
            return profilter;
        }else if ("pom_mftorderreport".equals(entityid)) {
            Set<Object> keySet = orderMap.keySet();
            // Report bills are matched on string forms of the ids rather than the raw keys.
            List<String> stringId = new ArrayList<>(16);
            for (Object key : keySet) {
                stringId.add(key.toString());
            }
            QFilter profilter = new QFilter(orderEntryName, "in", stringId);
            profilter.and(new QFilter("billstatus", "!=", "C"));
            return profilter;
        } else if ("pom_xmftstock".equals(entityid)) {
            QFilter filter = new QFilter("billstatus", "!=", "C");
            filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
            return filter;
        } else if ("pom_xmftorder".equals(entityid)) {
            // Change orders are matched on string ids taken from srcbillentryid; null keys are
            // left out of the list.
            List<String> srcEntryIdStrList = new ArrayList<>(10);
            for (Object key : orderMap.keySet()) {
                if (null != key) {
                    // 防止key为空的情况
                    String keyStr = key.toString();
                    srcEntryIdStrList.add(keyStr);
                }
            }
            QFilter filter = new QFilter("billstatus", "!=", "C");
            filter.and(new QFilter(orderEntryName, "in", srcEntryIdStrList));
            return filter;
        } else if ("sfc_reportresource_adjust".equals(entityid)) {
            // Only candidates whose isprocedure flag is true are checked against the adjustment
            // bill. The boolean cast unboxes the value, so a missing flag throws
            // NullPointerException.
            List<Object> idList = new ArrayList<>(16);
            for (Entry<Object, Map<String, Object>> entry : orderMap.entrySet()) {
                Map<String, Object> tempMap = entry.getValue();
                if ((boolean) tempMap.get("isprocedure")) {
                    idList.add(entry.getKey());
                }
            }
            QFilter profilter = new QFilter(orderEntryName, "in", idList);
            profilter.and(new QFilter("billstatus", "!=", "C"));
            return profilter;
        }
        // Fallback for the im_mdc bills: open bills of the listed business type. Issue and feed
        // share biztype 320 and are told apart by invscheme 361, equal for feed and not equal for
        // issue.
        QFilter filter = new QFilter(orderEntryName, "in", orderMap.keySet());
        filter.and(new QFilter("billstatus", "!=", "C"));
        if ("im_mdc_mftmanuinbill".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "330"));
        } else if ("im_mdc_mftreturnbill".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "3301"));
        } else if ("im_mdc_mftproorder".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "320"));
            filter.and(new QFilter("invscheme.number", "!=", "361"));
        } else if ("im_mdc_mftreturnorder".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "3201"));
        } else if ("im_mdc_mftfeedorder".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "320"));
            filter.and(new QFilter("invscheme.number", "=", "361"));
        }
        return filter;
    }

    /**
     * 校验工序计划是否已完工
     *
     * @param orderMap
     */
    private static void checkOmMftTechnics(Map<Object, Map<String, Object>> orderMap) {
        // Removes outsourced entries whose process plans still have unfinished, valid operations;
        // the call site reaches it only for closeOpFlag true in mode "2".
        if (null == orderMap || null == orderMap.keySet()) {
            return;
        }
        logger.info(
                String.format("过滤生产事务类型.启用工序管理=是+下游工序计划工序全部完工不符合数据，传参:%s", orderMap.keySet().toString()));
        String entityid = "om_mfttechnics";
        String srcBillEntryIdName = "mftentryseq.id";
        // Goes through the outsourced filter, whose om_mfttechnics case checks operation status
        // and validity but, unlike the production check, not the report method.
        Set<String> filterList = filterUnAuditBillByEntityId(orderMap, entityid, srcBillEntryIdName);
        if (null != orderMap && null != filterList && filterList.size() > 0) {
            // 过滤数据
            for (String id : filterList) {
                // Matched entries are only removed and logged; no reason is added anywhere.
                for (Iterator<Entry<Object, Map<String, Object>>> iterator = orderMap.entrySet().iterator(); iterator
                        .hasNext();) {
                    Entry<Object, Map<String, Object>> item = iterator.next();
                    if (null != item) {
                        Object idInMap = item.getKey();
                        if (null != idInMap && StringUtils.equals(idInMap.toString(), id)) {
                            iterator.remove();
                            logger.info(String.format("委外工单关闭过滤数据：%s,原因:%s", id, "已启用工序管理但下游工序未全部完工或作废"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 记录委外工单不可关闭原因，并把这些数据从orderMap中移除
     *
     * @param orderMap:
     * @param filterList:
     * @param infoMap:
     * @param info:
     **/
    private static void dealFilerData(Map<Object, Map<String, Object>> orderMap, Set<String> filterList,
                                      Map<Long, List<String>> infoMap, String info) {
        // Same recording and removal as the five-argument overload, used by the outsourced and
        // prop branches; only the log text differs.
        if (null != orderMap && null != filterList && filterList.size() > 0) {
            logger.info(String.format("准备过滤数据:%s,原因：%s", filterList.toString(), info));
            for (String id : filterList) {
                if (StringUtils.isNotBlank(id)) {
                    // Ids reaching here are non-blank, since the query helpers drop blanks, but a
                    // non-numeric one would still throw NumberFormatException.
                    Long idL = Long.parseLong(id);
                    List<String> infoList = infoMap.get(idL);
                    if (null == infoList) {
                        List<String> tempInfoList = new ArrayList<>();
                        tempInfoList.add(info);
                        infoMap.put(idL, tempInfoList);
                    } else {
                        infoList.add(info);
                    }
                    // Full scan with string comparison of the keys, as in the production overload.
                    for (Iterator<Entry<Object, Map<String, Object>>> iterator = orderMap.entrySet().iterator(); iterator
                            .hasNext();) {
                        Entry<Object, Map<String, Object>> item = iterator.next();
                        if (null != item) {
                            Object idInMap = item.getKey();
                            if (null != idInMap && StringUtils.equals(idInMap.toString(), id)) {
                                iterator.remove();
                                logger.info(String.format("委外工单关闭过滤数据：%s,原因:%s", id, info));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 查询下游实体中符合过滤条件的单据，返回其关联的工单分录id
     *
     * @param orderMap:
     * @param entityid:
     * @param srcBillEntryIdName:
     * @return java.util.Set<java.lang.String>
     **/
    private static Set<String> filterUnAuditBillByEntityId(Map<Object, Map<String, Object>> orderMap, String entityid,
                                                           String srcBillEntryIdName) {
        // Queries one outsourced downstream entity for the candidates and returns the non-blank
        // entry ids found.
        Set<String> result = new HashSet<>(10);
        if (null != orderMap && null != orderMap.keySet()) {
            QFilter filter = genOMFilterByEntityId(orderMap, entityid, srcBillEntryIdName);
            // The field path is both the only selected column and the key read from each row.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("OmOrderCloseUtilsFilter", entityid,
                    srcBillEntryIdName, new QFilter[] { filter }, "")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    if (null != row) {
                        String id = row.getString(srcBillEntryIdName);
                        // Blank or null ids are dropped here, so callers never see them.
                        if (StringUtils.isNoneBlank(id)) {
                            result.add(id);
                        }
                    }
                }
            }
            if (null != result && result.size() > 0) {
                logger.info(String.format("工单关闭时校验下游未审核的%s数据，过滤数据：%s", entityid, result.toString()));
            }
        }
        return result;
    }

    /**
     * 下游实体 orderEntryName 符合条件的过滤
     *
     * @param orderMap:
     * @param entityid:
     * @param orderEntryName:
     * @return kd.bos.orm.query.QFilter
     **/
    private static QFilter genOMFilterByEntityId(Map<Object, Map<String, Object>> orderMap, String entityid,
                                                 String orderEntryName) {
        // String ids, used only by the om_xmftorder case; the other cases pass the raw keys.
        List<String> srcEntryIdStrList;
        srcEntryIdStrList = new ArrayList<>(10);
        for (Object key : orderMap.keySet()) {
            if (null != key) {
                // 防止key为空的情况
                String keyStr = key.toString();
                srcEntryIdStrList.add(keyStr);
            }
        }
        // Starts with an always-true condition so every case only has to AND its own conditions
        // onto it.
        QFilter filter = new QFilter("1", "=", 1);
        switch (entityid) {
            case "om_processreport":
                filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
                filter.and(new QFilter("billstatus", "!=", "C"));
                break;
            case "im_mdc_omcmplinbill":
                filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
                filter.and(new QFilter("billstatus", "!=", "C"));
                // The bill type form id must equal the entity id itself, which limits the query to
                // bills of that form.
                filter.and(new QFilter("billtype.billformid", "=", entityid));
                break;
            case "im_mdc_omoutbill":
                filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
                filter.and(new QFilter("billstatus", "!=", "C"));
                filter.and(new QFilter("billtype.billformid", "=", entityid));
                break;
            case "im_mdc_omreturnbill":
                filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
                filter.and(new QFilter("billstatus", "!=", "C"));
                filter.and(new QFilter("billtype.billformid", "=", entityid));
                break;
            case "im_mdc_omfeedbill":
                filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
                filter.and(new QFilter("billstatus", "!=", "C"));
                filter.and(new QFilter("billtype.billformid", "=", entityid));
                break;
            case "om_xmftorder":
                filter.and(new QFilter(orderEntryName, "in", srcEntryIdStrList));
                filter.and(new QFilter("billstatus", "!=", "C"));
                break;
            case "om_xmftstock":
                filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
                filter.and(new QFilter("billstatus", "!=", "C"));
                break;
            case "pm_purapplybill":
                filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
                filter.and(new QFilter("billstatus", "!=", "C"));
                break;
            case "pm_purorderbill":
                filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
                filter.and(new QFilter("billstatus", "!=", "C"));
                break;
            case "om_mfttechnics":
                filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
                // Open when an operation is not in status F and not invalid; no bill status is
                // checked for process plans.
                filter.and(new QFilter("oprentryentity.oprstatus", "!=", "F"));
                filter.and(new QFilter("oprentryentity.oprinvalid", "=", "0"));
                break;
            default:
                // Unknown entity ids get a condition that is always false, so the query returns no
                // rows and blocks nothing.
                filter.and(new QFilter("1", "!=", 1));
                break;
        }
        return filter;
    }

    /**
     * 查询下游实体中符合过滤条件的单据，返回其关联的工单分录id
     *
     * @param orderMap
     * @param entityid
     * @param srcBillEntryIdName
     * @return
     */
    private static Set<String> filterUnAuditPropBillByEntityId(Map<Object, Map<String, Object>> orderMap,
                                                               String entityid, String srcBillEntryIdName) {
        // Prop counterpart of the outsourced query: same row reading and blank handling, with the
        // filter from genPropFilterByEntityId.
        Set<String> result = new HashSet<>(10);
        if (null != orderMap && null != orderMap.keySet()) {
            QFilter filter = genPropFilterByEntityId(orderMap, entityid, srcBillEntryIdName);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("PropOrderCloseUtilsFilter", entityid,
                    srcBillEntryIdName, new QFilter[] { filter }, "")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    if (null != row) {
                        String id = row.getString(srcBillEntryIdName);
                        if (StringUtils.isNoneBlank(id)) {
                            result.add(id);
                        }
                    }
                }
            }
            if (null != result && result.size() > 0) {
                logger.info(String.format("工单关闭时校验下游未审核的%s数据，过滤数据：%s", entityid, result.toString()));
            }
        }
        return result;
    }

    /**
     * 根据实体编码及分录主键id，构建对应的过滤条件 细化过滤条件
     *
     * @param orderMap
     * @param entityid
     * @param orderEntryName
     * @return
     */
    private static QFilter genPropFilterByEntityId(Map<Object, Map<String, Object>> orderMap, String entityid,
                                                   String orderEntryName) {
        // Same open-operation test as sfc_manftech: status not F, report method 1008, not invalid.
        if ("prop_manftech".equals(entityid)) {
            QFilter filter = new QFilter(orderEntryName, "in", orderMap.keySet());
            filter.and(new QFilter("oprentryentity.oprstatus", "!=", "F"));
            filter.and(new QFilter("oprentryentity.oprctrlstrategy.reportmethod", "=", "1008"));
            filter.and(new QFilter("oprentryentity.oprinvalid", "=", "0"));
            return filter;
        } else if ("prop_processreportbill".equals(entityid)) {
            QFilter profilter = new QFilter(orderEntryName, "in", orderMap.keySet());
            profilter.and(new QFilter("billstatus", "!=", "C"));
            return profilter;
        } else if ("prop_mftorderreport".equals(entityid)) {
            // Report bills in this branch are matched on string forms of the ids.
            Set<Object> keySet = orderMap.keySet();
            List<String> stringId = new ArrayList<>(16);
            for (Object key : keySet) {
                stringId.add(key.toString());
            }
            QFilter profilter = new QFilter(orderEntryName, "in", stringId);
            profilter.and(new QFilter("billstatus", "!=", "C"));
            return profilter;
        } else if ("prop_xmftstock".equals(entityid)) {
            QFilter filter = new QFilter("billstatus", "!=", "C");
            filter.and(new QFilter(orderEntryName, "in", orderMap.keySet()));
            return filter;
        } else if ("prop_xmftorder".equals(entityid)) {
            // Change orders are matched on string ids, with null keys skipped.
            List<String> srcEntryIdStrList = new ArrayList<>(10);
            for (Object key : orderMap.keySet()) {
                if (null != key) {
                    // 防止key为空的情况
                    String keyStr = key.toString();
                    srcEntryIdStrList.add(keyStr);
                }
            }
            QFilter filter = new QFilter("billstatus", "!=", "C");
            filter.and(new QFilter(orderEntryName, "in", srcEntryIdStrList));
            return filter;
        }
        // Fallback for stock bills in prop mode: billstatus not C plus the same business-type and
        // invscheme rules as the production filter.
        QFilter filter = new QFilter(orderEntryName, "in", orderMap.keySet());
        filter.and(new QFilter("billstatus", "!=", "C"));
        if ("im_mdc_mftmanuinbill".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "330"));
        } else if ("im_mdc_mftreturnbill".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "3301"));
        } else if ("im_mdc_mftproorder".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "320"));
            filter.and(new QFilter("invscheme.number", "!=", "361"));
        } else if ("im_mdc_mftreturnorder".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "3201"));
        } else if ("im_mdc_mftfeedorder".equals(entityid)) {
            filter.and(new QFilter("biztype.number", "=", "320"));
            filter.and(new QFilter("invscheme.number", "=", "361"));
        }
        return filter;
    }
}
