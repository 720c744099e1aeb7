/*
 * Static helpers that keep manufacturing order entries, operation plans (the bills with an
 * oprentryentity collection) and their material requisition bills (stockentry) in step when
 * operation statuses change. The changeEntryStatus overloads check a requested transition against
 * the current oprstatus, the bill's audit status and the linked order entry through the
 * checkManuOrderEntryStatus overloads. They then write the new status and, in the single-entry
 * form, push the result to the order entry's task status through updateManuOrderEntryStatus2.
 * updateMftStockEntry copies operation data onto one requisition entry, and the stock update
 * methods load, patch and save bills around it. No state is kept between calls apart from the
 * platform caches the code writes to or clears.
 */
package kd.bd.mpdm.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.PomDyObjUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Holds no instance state; every member is static, and the logger is used only by
 * updateMftStockEntry to trace how a requisition entry was matched.
 */
public class CheckManuOrderUtil {
    private static Log logger = LogFactory.getLog(CheckManuOrderUtil.class);

    /**
     * Returns an empty buffer when the order entry pk exists and passes the check, or one error
     * line per failing entry. checkType "checkTaskStatus" rejects bizstatus B, C or D, and
     * "checkBizStatus" rejects any planstatus other than C; any other checkType only confirms that
     * the entry exists. The order is queried afresh from entityName through ORM with a flat
     * property list, so a caller's unsaved in-memory changes are not seen.
     */
    public static StringBuffer checkManuOrderEntryStatus(String entityName, String checkType, String operationName, Object pk, String orderName) {
        StringBuffer errors = new StringBuffer();
        QFilter filter = new QFilter("treeentryentity.id", "=", pk);
        QFilter[] filters = {filter};

        ORM orm = ORM.create();
        String properiesName = "id,billno,treeentryentity.id,treeentryentity.planstatus,treeentryentity.bizstatus";
        // Headers are filtered by the entry id, so the result holds the order or orders that own
        // pk; an empty result means the entry is gone, and the single "deleted" message is
        // returned without further checks.
        DynamicObjectCollection deptCol = orm.query(entityName, properiesName, filters, "id");
        if (deptCol.size() == 0) {
            errors.append(String.format(ResManager.loadKDString("工序计划对应%1$s分录已被删除。", "CheckManuOrderUtil_25", "bd-mpdm-common"), orderName));
            return errors;
        }

        DynamicObject manuEntryObj = null;
        for (int i = 0; i < deptCol.size(); i++) {
            DynamicObject obj = deptCol.get(i);

            // Row numbers in the messages are j + 1, the 1-based position of the entry inside its
            // header's treeentryentity collection; for example, the third entry is reported as row
            // 3.
            for (int j = 0; j < obj.getDynamicObjectCollection("treeentryentity").size(); j++) {
                manuEntryObj = obj.getDynamicObjectCollection("treeentryentity").get(j);
                // equals compares the caller's pk object with the stored pk, so the same boxed
                // type is required: a String "123" never equals a Long 123, and such an entry
                // would simply produce no message.
                if (!pk.equals(manuEntryObj.getPkValue()))
                    continue;

                if ("checkTaskStatus".equals(checkType)) {
                    if ("B".equals(manuEntryObj.getString("bizstatus"))) {
                        String info = String.format(ResManager.loadKDString("%1$s（编号：%2$s；行号：%3$s）的业务状态为挂起，不允许改变工序状态。", "CheckManuOrderUtil_21", "bd-mpdm-common"), orderName, obj.get("billno"), j + 1) + "\n";
                        errors.append(info);
                    } else if ("C".equals(manuEntryObj.getString("bizstatus"))) {
                        String info = String.format(ResManager.loadKDString("%1$s（编号：%2$s；行号：%3$s）的业务状态为关闭，不允许改变工序状态。", "CheckManuOrderUtil_22", "bd-mpdm-common"), orderName, obj.get("billno"), j + 1) + "\n";
                        errors.append(info);
                    } else if ("D".equals(manuEntryObj.getString("bizstatus"))) {
                        // Unlike the B and C messages, the D message carries no row number, so
                        // only two format arguments are supplied.
                        String info = String.format(ResManager.loadKDString("%1$s（%2$s）行业务状态为结案，不允许改变工序状态。", "CheckManuOrderUtil_23", "bd-mpdm-common"), orderName, obj.get("billno")) + "\n";
                        errors.append(info);
                    }
                } else if ("checkBizStatus".equals(checkType)) {
                    if (!"C".equals(manuEntryObj.getString("planstatus"))) {
                        String info = String.format(ResManager.loadKDString("%1$s（编号：%2$s；行号：%3$s）的计划状态不为下达，不允许%4$s。", "CheckManuOrderUtil_24", "bd-mpdm-common"), orderName, obj.get("billno"), j + 1, operationName) + "\n";
                        errors.append(info);
                    }
                }

                // Stops scanning this header once its matching entry has been checked; the outer
                // loop still visits any further headers returned by the query.
                break;
            }
        }
        return errors;
    }

    /**
     * Pushes an operation status change onto the order entries whose ids are in entryPks. For a
     * start (operateKey containing "start" with status E) or a finish (containing "finish" with
     * status F), an entry whose taskstatus is not B, C or D becomes B with startworktime set to
     * now. Initial bills instead take their status from getTaskStatus and their time from the day
     * before the org's cost-accounting start. For unrelease, unplan or unconfirm keys, the entry
     * returns to A with no start time when no operation of the matching technicsBill is E, F or G.
     */
    public static void updateManuOrderEntryStatus2(String orderType, String status, String operateKey, Set<Object> entryPks, DynamicObject[] technicsBills) {
        QFilter filter = new QFilter("treeentryentity.id", "in", entryPks);
        Set<Long> beginWorkOrderEntryIds = new HashSet<>(16);
        Set<Long> unBeginWorkOrderEntryIds = new HashSet<>(16);
        Date now = new Date();

        // All orders owning any requested entry are loaded with the quantity fields getTaskStatus
        // needs, and cost start dates are fetched once for every initial-bill org in the batch
        // instead of once per entry.
        DynamicObject[] mftOrders = BusinessDataServiceHelper.load(orderType, "org,isinitbill,id,pid,taskstatus,producttype,startworktime,quainwaqty,unquainwaqty,scrinwaqty,baseqty", new QFilter[]{filter});
        Map<Long, Date> costSubOneDateMap = getCostSubOneDateMap(mftOrders);
        for (int i = 0; i < mftOrders.length; i++) {
            // containsProperty guards order entities that have no isinitbill field; for them every
            // order is treated as a normal bill.
            boolean isinitbill = mftOrders[i].containsProperty("isinitbill") && mftOrders[i].getBoolean("isinitbill");
            Long orgID = PomDyObjUtil.getDyObjId(mftOrders[i].get("org"));
            for (int j = 0; j < mftOrders[i].getDynamicObjectCollection("treeentryentity").size(); j++) {
                DynamicObject entryObj = mftOrders[i].getDynamicObjectCollection("treeentryentity").get(j);
                // Children are entries of the same order whose pid equals this entry's pk,
                // compared as strings. They are gathered for every entry, requested or not, but
                // are only written when their parent changes.
                List<DynamicObject> subEntryObjs = new ArrayList();
                for (int k = 0; k < mftOrders[i].getDynamicObjectCollection("treeentryentity").size(); k++) {
                    if (entryObj.getPkValue().toString().equals(mftOrders[i].getDynamicObjectCollection("treeentryentity").get(k).get("pid").toString())) {
                        subEntryObjs.add(mftOrders[i].getDynamicObjectCollection("treeentryentity").get(k));
                    }
                }

                // Matching uses equals against each element of entryPks, so the set must hold pks
                // of the same type that getPkValue returns; a mismatched type leaves the entry
                // untouched.
                for (Object o : entryPks) {
                    if (o.equals(entryObj.getPkValue())) {
                        // start requires status E and finish requires status F, so at most one of
                        // them holds. Both skip entries already in B, C or D, so repeating a start
                        // does not overwrite the start time already recorded.
                        boolean start = operateKey.contains("start") && "E".equals(status) && !"B".equals(entryObj.getString("taskstatus")) && !"C".equals(entryObj.getString("taskstatus")) && !"D".equals(entryObj.getString("taskstatus"));
                        boolean finish = operateKey.contains("finish") && "F".equals(status) && !"B".equals(entryObj.getString("taskstatus")) && !"C".equals(entryObj.getString("taskstatus")) && !"D".equals(entryObj.getString("taskstatus"));
                        if (start || finish) {
                            String taskStatus = "B";
                            Date date = now;
                            // For an initial bill, the start time is the date held in
                            // costSubOneDateMap for the order's org, or the current time when the
                            // org has no entry. The task status reflects the quantities already
                            // received instead of the fixed B.
                            if (isinitbill) {
                                date = costSubOneDateMap.get(orgID);
                                if (date == null) {
                                    date = new Date();
                                }
                                taskStatus = getTaskStatus(entryObj);
                            }

                            entryObj.set("taskstatus", taskStatus);
                            entryObj.set("startworktime", date); // 实际开工时间
                            // Children get the same status and start time as the parent, so a tree
                            // of entries always moves together.
                            updateSubEntryObjs(subEntryObjs, taskStatus, date);
                            beginWorkOrderEntryIds.add(entryObj.getLong("id"));
                        }
                        // The reset compares this entry with each technicsBill's mftentryseq and
                        // inspects every operation of the matching bill. For example, operations
                        // in C and D reset the entry to A, while a single E, F or G operation
                        // leaves the entry as it is.
                        if (operateKey.contains("unrelease") || operateKey.contains("unplan") || operateKey.contains("unconfirm")) {
                            // 工序计划中没有开工、完工或关闭的工序时，重置工单分录的任务状态
                            for (int k = 0; k < technicsBills.length; k++) {
                                if (entryObj.getPkValue().equals(technicsBills[k].getDynamicObject("mftentryseq").getPkValue())) {
                                    DynamicObjectCollection dynamicObjectCollection = technicsBills[k].getDynamicObjectCollection("oprentryentity");
                                    List<String> collect = (List) dynamicObjectCollection.stream().map(x -> (x.getString("oprstatus"))).collect(Collectors.toList());
                                    if (!(collect.contains("E") || collect.contains("F") || collect.contains("G"))) {
                                        entryObj.set("taskstatus", "A");
                                        entryObj.set("startworktime", null);
                                        updateSubEntryObjs(subEntryObjs, "A", null);
                                        unBeginWorkOrderEntryIds.add(entryObj.getLong("id"));
                                    }
                                }
                            }

                        }
                    }

                }
            }
        }

        // Every loaded order is saved, including orders in which no entry changed.
        SaveServiceHelper.save(mftOrders);
        String accountId = RequestContext.get().getAccountId();
        // The cache region name is the account id followed by a fixed suffix, so each account has
        // its own region.
        String cacheKey = accountId + "bd-mpdm-technicstplop";
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheKey);
        // Each set is stored as a JSON array under a fixed key, and every put replaces the
        // previous value for that key. A key is left as it was when its set is empty.
        if (!beginWorkOrderEntryIds.isEmpty()) {
            //收集已开工的工单分录id
            String beginWorkOrderEntryIdsStr = JSONObject.toJSON(beginWorkOrderEntryIds).toString();
            cache.put("beginWorkOrderEntryIds", beginWorkOrderEntryIdsStr);
        }

        if (!unBeginWorkOrderEntryIds.isEmpty()) {
            String unBeginWorkOrderEntryIdsStr = JSONObject.toJSON(unBeginWorkOrderEntryIds).toString();
            cache.put("unBeginWorkOrderEntryIds", unBeginWorkOrderEntryIdsStr);
        }
    }

    /**
     * Sets manftechstatus on the single order entry whose id is pkvalue and saves its header with
     * update; when no header holds that entry, nothing happens. Only the narrow projection from
     * selectField is loaded, so the update works on those fields alone.
     */
    public static void changeMftOrderManuftechstatus(String entityName, String status, Object pkvalue) {
        QFilter qFilter = new QFilter("treeentryentity.id", "=", pkvalue);

        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(entityName, CheckManuOrderUtil.selectField(), new QFilter[]{qFilter});
        if (loadSingle == null) {
            return;
        }

        DynamicObjectCollection dynamicObjectCollection = loadSingle.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject manuEntry : dynamicObjectCollection) {
            // Stops at the first match, so at most one entry is written and update runs once.
            if (manuEntry.getPkValue().equals(pkvalue)) {
                manuEntry.set("manftechstatus", status);
                SaveServiceHelper.update(loadSingle);
                return;
            }
        }
    }

    /**
     * Builds the projection
     * "id,treeentryentity.id,treeentryentity.manftechstatus,treeentryentity.planbegintime,treeentryentity.planendtime",
     * which both manftechstatus setters share.
     */
    private static String selectField() {
        StringBuilder selField = new StringBuilder();
        selField.append("id");
        selField.append(',').append("treeentryentity").append(".id");
        selField.append(',').append("treeentryentity").append('.').append("manftechstatus");
        selField.append(',').append("treeentryentity").append('.').append("planbegintime");
        selField.append(',').append("treeentryentity").append('.').append("planendtime");
        return selField.toString();
    }

    /**
     * Refreshes requisition entries from a batch of operation plans. Each fetchBill's mftentryseq
     * selects the stock bills whose orderentryid matches, and every stockentry row of the first
     * such bill is re-derived from that fetchBill's operations. All loaded stock bills are saved
     * in one update call, including bills that no fetchBill reached.
     */
    public static void updateMftStockByFetchBill(String entityName, DynamicObject[] fetchBills) {
        // The ids taken from each fetchBill's mftentryseq drive a single bulk load, rather than
        // one query per fetch bill.
        List<Long> orderIDs = DyObjUtils.getDyObjIdLst(fetchBills, "mftentryseq");
        QFilter qf = new QFilter("orderentryid", "in", orderIDs);
        String selectProperties = "id,org,billstatus,orderentryid,stockentry," +
                "stockentry.cansendqty,stockentry.isbackflush," +
                "stockentry.oprworkcenter,stockentry.warehouseid,stockentry.location," +
                "stockentry.processseq,stockentry.oprno,stockentry.machiningtype," +
                "stockentry.outsupplier,stockentry.workprocedureid," +
                "stockentry.workstation,stockentry.operationdesc," +
                "stockentry.leadtime,stockentry.demanddate";


        // beginworkbf is loaded only for pom_mftstock, so that field exists on the entries of that
        // entity alone when updateMftStockEntry runs.
        if ("pom_mftstock".equals(entityName)) {
            selectProperties += ",stockentry.beginworkbf";
        }
        DynamicObject[] stockBillLst = BusinessDataServiceHelper.load(entityName, selectProperties, qf.toArray());
        // Grouping keeps every stock bill per order entry id. The loop below uses only the first
        // bill of each list, in load order.
        Map<Long, List<DynamicObject>> stockBillMap = Stream.of(stockBillLst)
                .collect(Collectors.groupingBy(p -> p.getDynamicObject("orderentryid").getLong("id")));
        for (DynamicObject fetchBill : fetchBills) {
            Object mftentryseqObj = fetchBill.get("mftentryseq");
            if (mftentryseqObj == null) {
                continue;
            }
            // Fetch bills without an order entry, or whose order entry has no stock bill, are
            // skipped without an error.
            Long orderEntryID = DynamicObjDataUtil.getDynamicObjectPK((DynamicObject) mftentryseqObj);
            List<DynamicObject> stockLst = stockBillMap.get(orderEntryID);
            if (stockLst == null || stockLst.size() < 1) {
                continue;
            }
            DynamicObject stockBill = stockLst.get(0);
            DynamicObject mtfOrg = stockBill.getDynamicObject("org");
            DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject stockBillEntry = entryCol.get(i);
                // The entry is re-derived before the warehouse default is applied, so
                // setStockEntryWarehouse sees the operation data just copied.
                updateMftStockEntry(entityName, stockBillEntry, fetchBill);
                // 说明：生成的领料单设置默认仓库的前提是生成领料单的状态为创建
                // 检查各单据中的仓库字段，如果没有值，则设置默认仓库
                if ("A".equals(stockBill.getString("billstatus"))) {
                    MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, stockBillEntry, stockBill.getDynamicObject("orderentryid"));
                }
            }
        }
        SaveServiceHelper.update(stockBillLst);
    }

    /**
     * Single-order form of updateMftStockByFetchBill. It loads the one stock bill linked to
     * pkvalue, re-derives each entry from load and saves the bill, and it returns without saving
     * when no stock bill exists.
     */
    @Deprecated
    public static void updateMftStock(String entityName, DynamicObject load, Object pkvalue) {
        QFilter qfilter = new QFilter("orderentryid", "=", pkvalue);
        String selectProperties = "id,org,billstatus,orderentryid,stockentry," +
                "stockentry.cansendqty,stockentry.isbackflush," +
                "stockentry.oprworkcenter,stockentry.warehouseid,stockentry.location," +
                "stockentry.processseq,stockentry.oprno,stockentry.machiningtype," +
                "stockentry.outsupplier,stockentry.workprocedureid," +
                "stockentry.workstation,stockentry.operationdesc," +
                "stockentry.leadtime,stockentry.demanddate";


        if ("pom_mftstock".equals(entityName)) {
            selectProperties += ",stockentry.beginworkbf";
        }

        // loadSingle returns one bill even when several share the order entry, so only that bill
        // is refreshed.
        DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(entityName, selectProperties, new QFilter[]{qfilter});
        if (stockBill == null) {
            return;
        }
        DynamicObject mtfOrg = stockBill.getDynamicObject("org");
        DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject stockBillEntry = entryCol.get(i);
            updateMftStockEntry(entityName, stockBillEntry, load);
            // 说明：生成的领料单设置默认仓库的前提是生成领料单的状态为创建
            // 检查各单据中的仓库字段，如果没有值，则设置默认仓库
            if ("A".equals(stockBill.getString("billstatus"))) {
                MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, stockBillEntry, stockBill.getDynamicObject("orderentryid"));
            }
        }
        SaveServiceHelper.update(stockBill);
    }


    /**
     * Finds the operation in the plan load that a requisition entry belongs to and copies its data
     * onto the entry; a null plan leaves the entry as it is. Matching is first by numeric process
     * sequence plus operation number, or by operation number alone for prop_mftstock. Failing
     * that, for each process sequence of type A, the operation with the lowest oprno is picked.
     * Nothing is written when neither search finds an operation.
     */
    private static void updateMftStockEntry(String entityName, DynamicObject stockBillEntry, DynamicObject load) {


        if (load == null) {
            return;
        }

        // The plan's own entity name, not entityName, decides further down whether beginworkbf is
        // copied (sfc_manftech only).
        String name = load.getDataEntityType().getName();

        DynamicObjectCollection workPlanEntrys = load.getDynamicObjectCollection("oprentryentity");


        int label = 0;
        // NumberUtils.toInt yields 0 for null or non-numeric text, so a blank processseq matches
        // only operations whose oprparent also parses to 0. "01" and "1" both become 1 and
        // therefore match each other.
        int seqInt = NumberUtils.toInt(stockBillEntry.getString("processseq"));
        String oprno = stockBillEntry.getString("oprno");
        logger.info("seqInt={} oprno={}", seqInt, oprno);

        DynamicObject defaultWorkPlanEntry = null;

        // 按工序序列和工序号匹配工序计划分录
        Optional<DynamicObject> pointWorkPlanEntrys = workPlanEntrys.stream().filter(workPlanEntry -> NumberUtils.toInt(workPlanEntry.getString("oprparent")) == seqInt && StringUtils.equals(workPlanEntry.getString("oprno"), oprno)).findFirst();

        // prop_mftstock 只按工序号匹配
        if ("prop_mftstock".equalsIgnoreCase(entityName)) {
            logger.info("流程工序计划重新获取");
            // For prop_mftstock the first search is replaced, not combined: only oprno is
            // compared, so the first operation with that number in any sequence wins.
            pointWorkPlanEntrys = workPlanEntrys.stream().filter(workPlanEntry -> StringUtils.equals(workPlanEntry.getString("oprno"), oprno)).findFirst();
        }
        if (pointWorkPlanEntrys.isPresent()) {
            defaultWorkPlanEntry = pointWorkPlanEntrys.get();
        } else {//oprno没有获取到
            logger.info("流程工序计划分录为空");
            // Each process sequence of type A is tried in order, and a later pick overwrites an
            // earlier one, so with two such sequences the lowest operation of the last one is
            // used. Sequence values are compared with equals against oprparent, not numerically as
            // in the first search.
            DynamicObjectCollection pros = load.getDynamicObjectCollection("proentryentity");
            for (DynamicObject pro : pros) {
                if ("A".equals(pro.getString("processseqtype"))) {
                    List<DynamicObject> collect = workPlanEntrys.stream().filter(oprEntry -> pro.getString("processseq").equals(oprEntry.get("oprparent"))).collect(Collectors.toList());
                    // Operations are ranked by their getInt oprno values; for example, values 30
                    // and 10 select the operation with 10. An empty candidate list leaves the
                    // current pick unchanged.
                    Optional<DynamicObject> minOpr = collect.stream().min(Comparator.comparing(oprEntry -> oprEntry.getInt("oprno")));
                    if (minOpr.isPresent()) {
                        defaultWorkPlanEntry = minOpr.get();
                    }
                }

            }
        }

        if (defaultWorkPlanEntry != null) {

            // processseq and oprno are overwritten with the matched operation's values, so a
            // fallback match also moves the entry to the chosen sequence and number.
            stockBillEntry.set("oprno", defaultWorkPlanEntry.get("oprno"));
            stockBillEntry.set("processseq", defaultWorkPlanEntry.get("oprparent"));
            // Optional fields are guarded with containsProperty because not every requisition
            // entity loads them; outsupplier is skipped entirely for prop_mftstock.
            if (stockBillEntry.containsProperty("oprworkcenter")) {
                stockBillEntry.set("oprworkcenter", defaultWorkPlanEntry.get("oprworkcenter"));
            }
            if (!"prop_mftstock".equalsIgnoreCase(entityName)) {
                stockBillEntry.set("outsupplier", defaultWorkPlanEntry.get("supplier"));
            }
            if(stockBillEntry.containsProperty("machiningtype")){
                stockBillEntry.set("machiningtype", defaultWorkPlanEntry.get("machiningtype"));
            }
            // The operation's oproperation value is written to workprocedureid, and oprdescription
            // to operationdesc, so the requisition carries the plan's process and text.
            stockBillEntry.set("workprocedureid", defaultWorkPlanEntry.get("oproperation"));
            if (stockBillEntry.containsProperty("workstation")) {
                stockBillEntry.set("workstation", defaultWorkPlanEntry.get("workstation"));
            }
            stockBillEntry.set("operationdesc", defaultWorkPlanEntry.get("oprdescription"));
            if ("sfc_manftech".equals(name)) {
                stockBillEntry.set("beginworkbf", defaultWorkPlanEntry.get("beginworkbf"));
            }
            // The demand date is the operation's planned begin plus leadtime in whole days
            // (intValue drops fractions), capped at the planned finish. For example, a begin on
            // day 10 with a lead of 2.6 gives day 12, and a finish on day 11 makes the demand day
            // 11.
            BigDecimal leadTime = stockBillEntry.getBigDecimal("leadtime");
            Calendar c = Calendar.getInstance();
            c.setTime(defaultWorkPlanEntry.getDate("oprplanbegintime"));
            // Calendar field 5 is the day of month. add carries over into following months, so a
            // lead that passes the end of a month lands in a later month.
            c.add(5, leadTime.intValue());
            Date planFinishTime = defaultWorkPlanEntry.getDate("oprplanfinishtime");
            // The comparison is on epoch milliseconds, so an equal time keeps the computed date.
            stockBillEntry.set("demanddate", c.getTime().getTime() > planFinishTime.getTime() ? planFinishTime : c.getTime());
        }

    }


    /**
     * getPmAppParameterMap:获取PM应用下的所有参数及其对应的值
     */
    public static Map<String, Object> getPmAppParameterMap(Long orgId) {
        // Parameters are read for the given org with the fixed application id and a zero third id,
        // through the platform's cached parameter loader.
        AppParam appParam = new AppParam("064+TL0DU6T9", orgId, Long.valueOf(0));
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    /**
     * Applies one operation status change to the entry of entryCol whose pk string equals object,
     * and returns localized error texts; an empty list means the change was saved. An empty status
     * is a void request: cancel is written to oprinvalid for entries in A, B or C, and the bill is
     * saved with no other checks. Otherwise the order entry, the audit status C, the void flag and
     * the per-operation status rules are checked before oprstatus is set. Except for the 408
     * transaction-type case, the order entry's task status is then pushed on.
     */
    public static List<String> changeEntryStatus(String entityName, String status, boolean cancel, String operateKey, Object object, DynamicObject technicsBill, DynamicObjectCollection entryCol, String orderName) {
        List<String> errors = new ArrayList<>();
        for (int j = 0; j < entryCol.size(); j++) {
            if ("sfc_manftech".equals(technicsBill.getDataEntityType().getName()) && "1002".equals(entryCol.get(j).getString("machiningtype"))) {
            }
            // Comparison is by toString, so a Long pk and a String object with the same digits
            // match here, unlike the equals checks elsewhere in this class.
            if (!object.toString().equals(entryCol.get(j).getPkValue().toString())) {
                continue;
            }
            StringBuffer error = new StringBuffer();
            if ("".equals(status)) {
                // 作废标志
                String oldStatus = entryCol.get(j).getString("oprstatus");
                // oprinvalid changes only when it differs from cancel and the operation is still
                // A, B or C. Entries in later statuses are left unchanged, yet the method still
                // returns without an error.
                ArrayList<String> status1 = new ArrayList<>(Arrays.asList("A", "B", "C"));
                if (status1.contains(oldStatus)) {
                    if ((entryCol.get(j).getBoolean("oprinvalid") && !cancel) || (!entryCol.get(j).getBoolean("oprinvalid") && cancel)) {
                        entryCol.get(j).set("oprinvalid", cancel);
                        SaveServiceHelper.save(new DynamicObject[]{technicsBill});
                    }
                }
                return errors;
            }

            Boolean isoutbill = false;
            // The nested biz type is reloaded in full from bd_biztype. Its number 408 together
            // with isprocedure on the transaction type marks the bill, and both the order-entry
            // check here and the later order update are then skipped.
            DynamicObject transaction = technicsBill.getDynamicObject("transactiontype").getDynamicObject("transactiontype");
            transaction = BusinessDataServiceHelper.loadSingle(transaction.getPkValue(), "bd_biztype");
            if ("408".equals(transaction.getString("number")) && technicsBill.getDynamicObject("transactiontype").getBoolean("isprocedure")) {
                isoutbill = true;
            } else {
                // The order-entry check queries entityName by the bill's mftentryseq. Any error
                // moves on to the next entry, so a failing entry leads to no save.
                error = CheckManuOrderUtil.checkManuOrderEntryStatus(entityName, "checkTaskStatus", "", technicsBill.getDynamicObject("mftentryseq").getPkValue(), orderName);
                if (error.length() > 0) {
                    errors.add(error.toString());
                    continue;
                }
            }
            // An unaudited bill ends the method at once with this single message, before any
            // further entry is examined.
            if (!"C".equals(technicsBill.getString("billstatus"))) {
                errors.add(String.format(ResManager.loadKDString("工序计划（%1$s）未审核。", "CheckManuOrderUtil_26", "bd-mpdm-common"), technicsBill.getString("billno")));
                return errors;
            }
            // A voided operation cannot change status; the message names the plan number, sequence
            // and operation number.
            if (entryCol.get(j).getBoolean("oprinvalid")) {
                String format = String.format(ResManager.loadKDString("工序已作废（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_6", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                errors.add(format);
                continue;
            }
            String oldStatus = entryCol.get(j).getString("oprstatus");
            // 检查工序的当前状态与操作是否满足条件
            switch (operateKey) {
                case "donothing_confirm": {
                    ArrayList<String> status1 = new ArrayList<>(Arrays.asList("A", "B"));
                    if (!status1.contains(oldStatus)) {
                        String format = String.format(ResManager.loadKDString("工序状态不满足“创建”或者“计划”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_7", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                        errors.add(format);
                        continue;
                    }
                    break;
                }
                case "donothing_release": {
                    ArrayList<String> status1 = new ArrayList<>(Arrays.asList("A", "B", "C"));
                    if (!status1.contains(oldStatus)) {
                        String format = String.format(ResManager.loadKDString("工序状态不满足“计划”或者“计划确认”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_8", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                        errors.add(format);
                        continue;
                    }
                    error = CheckManuOrderUtil.checkManuOrderEntryStatus(entityName, "checkBizStatus", "", technicsBill.getDynamicObject("mftentryseq").getPkValue(), orderName);
                    break;
                }
                case "donothing_start": {
                    // start and closed test with String.contains on a one-letter string, against D
                    // and F respectively, instead of using a list.
                    if (!"D".contains(oldStatus)) {
                        String format = String.format(ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划下达]。", "CheckManuOrderUtil_9", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                        errors.add(format);
                        continue;
                    }
                    error = CheckManuOrderUtil.checkManuOrderEntryStatus(entityName, "checkBizStatus", "", technicsBill.getDynamicObject("mftentryseq").getPkValue(), orderName);
                    break;
                }
                case "donothing_finish": {
                    ArrayList<String> status1 = new ArrayList<>(Arrays.asList("D", "E"));
                    if (!status1.contains(oldStatus)) {
                        String format = String.format(ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划下达]或[开工]。", "CheckManuOrderUtil_10", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                        errors.add(format);
                        continue;
                    }
                    error = CheckManuOrderUtil.checkManuOrderEntryStatus(entityName, "checkBizStatus", "", technicsBill.getDynamicObject("mftentryseq").getPkValue(), orderName);
                    break;
                }
                case "donothing_closed": {
                    if (!"F".contains(oldStatus)) {
                        String format = String.format(ResManager.loadKDString("工序状态不满足“完工”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_20", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                        errors.add(format);
                        continue;
                    }
                    error = CheckManuOrderUtil.checkManuOrderEntryStatus(entityName, "checkBizStatus", "", technicsBill.getDynamicObject("mftentryseq").getPkValue(), orderName);
                    break;
                }
                case "donothing_unplan": {
                    ArrayList<String> status1 = new ArrayList<>(Arrays.asList("C", "D", "E", "F", "G"));
                    if (!status1.contains(oldStatus)) {
                        String format = String.format(ResManager.loadKDString("工序状态不满足“计划确认”、“下达”、“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_11", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                        errors.add(format);
                        continue;
                    }
                    break;
                }
                case "donothing_unconfirm": {
                    ArrayList<String> status1 = new ArrayList<>(Arrays.asList("D", "E", "F", "G"));
                    if (!status1.contains(oldStatus)) {
                        String format = String.format(ResManager.loadKDString("工序状态不满足“下达”、“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_13", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                        errors.add(format);
                        continue;
                    }
                    break;
                }
                case "donothing_unrelease": {
                    ArrayList<String> status1 = new ArrayList<>(Arrays.asList("E", "F", "G"));
                    if (!status1.contains(oldStatus)) {
                        errors.add(String.format(ResManager.loadKDString("工序状态不满足“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_14", "bd-mpdm-common"), technicsBill.get("billno"), entryCol.get(j).get("oprparent"), entryCol.get(j).get("oprno")));
                        continue;
                    }
                    break;
                }
                case "donothing_unstart": {
                    ArrayList<String> status1 = new ArrayList<>(Arrays.asList("F", "G"));
                    if (!status1.contains(oldStatus)) {
                        String format = String.format(ResManager.loadKDString("工序状态不满足“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_18", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                        errors.add(format);
                        continue;
                    }
                    break;
                }
                case "donothing_unfinish": {
                    if (!"G".contains(oldStatus)) {
                        String format = String.format(ResManager.loadKDString("工序状态不满足“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_19", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                        errors.add(format);
                        continue;
                    }
                    break;
                }
                default:
                    break;
            }
            // error holds a message only from the plan-status check in the release, start, finish
            // and closed cases.
            if (error.length() > 0) {
                errors.add(error.toString());
                continue;
            }
            // oprstatus is set on the in-memory bill before updateManuOrderEntryStatus2 runs,
            // because that method reads the operation statuses of technicsBill to decide whether
            // an un-operation resets the order entry.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            technicsBill.set("modifier", userId);
            technicsBill.set("modifytime", new Date());
            entryCol.get(j).set("oprstatus", status);

            SaveServiceHelper.update(technicsBill);

            if (!isoutbill) {
                Set<Object> entryPks = new HashSet<>(1);
                entryPks.add(technicsBill.getDynamicObject("mftentryseq").getPkValue());
                DynamicObject[] technicsBills = {technicsBill};
                // entityName serves both as the entity queried by checkManuOrderEntryStatus and as
                // orderType here, so it must name the order entity that owns treeentryentity.
                CheckManuOrderUtil.updateManuOrderEntryStatus2(entityName, status, operateKey, entryPks, technicsBills);
            }
            // Returns after the first entry handled, so at most one operation changes per call.
            return errors;
        }

        return errors;
    }

    /**
     * Batch form of changeMftOrderManuftechstatus. Every entry whose pk is in mftentryseqSet gets
     * status, and only headers with at least one change are saved, in one update call. A null or
     * empty set, or no loaded header, returns without doing anything.
     */
    public static void changeOrderManuftechstatus(String entityName, String status, Set<Object> mftentryseqSet) {
        if (mftentryseqSet == null || mftentryseqSet.size() < 1) {
            return;
        }
        QFilter qFilter = new QFilter("treeentryentity.id", "in", mftentryseqSet);
        DynamicObject[] coll = BusinessDataServiceHelper.load(entityName, CheckManuOrderUtil.selectField(), new QFilter[]{qFilter});
        if (coll == null || coll.length <= 0) {
            return;
        }
        List<DynamicObject> updateList = new ArrayList<>(coll.length);
        for (DynamicObject orderObj : coll) {
            boolean isupdate = false;
            for (DynamicObject manuEntry : orderObj.getDynamicObjectCollection("treeentryentity")) {
                // Set.contains relies on equals and hashCode of the pk, so the set must hold
                // values of the pk's own type.
                if (mftentryseqSet.contains(manuEntry.getPkValue())) {
                    manuEntry.set("manftechstatus", status);
                    isupdate = true;
                }
            }
            if (isupdate) {
                updateList.add(orderObj);
            }
        }
        if (updateList.size() > 0) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }
    }

    /**
     * 更新领料单/返工领料单的分录值并保存，返回分录id与仓库的映射
     *
     * @param entityName : 更新那个表的数据
     * @param mftechMap  : 需要的工序计划数据
     * @param mftSeqIDSet: 需要查询的生产订单 分录ID
     * @return : 分录id与仓库的映射，没有领料单时返回null
     */
    public static Map<Object, Object> updateManuStock(String entityName, Map<Long, DynamicObject> mftechMap, Set<Long> mftSeqIDSet) {
        // Null is returned for missing inputs and also when no stock bill exists. An empty map
        // means bills were found but none was in status A, so callers must handle both results.
        if (mftechMap == null || mftSeqIDSet == null || mftSeqIDSet.size() < 1) {
            return null;
        }


        Map<Object, Object> stockEntryIdAndWareHouseDynMap = new HashMap<>(16);
        QFilter qfilter = new QFilter("orderentryid", "in", mftSeqIDSet);
        StringBuilder sf = new StringBuilder();
        sf.append("id,org,number,orderentryid,stockentry");
        sf.append(",stockentry.cansendqty");
        sf.append(",").append("processseq");
        sf.append(",").append("oprno");
        sf.append(",").append("oprworkcenter");
        sf.append(",").append("machiningtype");
        sf.append(",").append("outsupplier");
        sf.append(",").append("workprocedureid");
        sf.append(",").append("workstation");
        sf.append(",").append("operationdesc");
        sf.append(",").append("warehouseid");
        sf.append(",").append("location");
        sf.append(",").append("billstatus");
        sf.append(",").append("stockentry.isbackflush");
        sf.append(",stockentry.leadtime,stockentry.demanddate");

        // As in the other stock loaders, beginworkbf is selected only for pom_mftstock.
        if ("pom_mftstock".equals(entityName)) {
            sf.append(",").append("stockentry.beginworkbf");
        }


        DynamicObject[] stockBills = BusinessDataServiceHelper.load(entityName, sf.toString(), new QFilter[]{qfilter});
        if (stockBills == null || stockBills.length < 1) {
            return null;
        }
        List<DynamicObject> updateStockColl = new ArrayList<>(stockBills.length);
        for (DynamicObject stockBill : stockBills) {

            DynamicObject mtfOrg = stockBill.getDynamicObject("org");
            DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject stockBillEntry = entryCol.get(i);
                // The plan is looked up by the orderentryid pk. Map.get with a key that is not a
                // Long returns null, and updateMftStockEntry then leaves the entry unchanged.
                updateMftStockEntry(entityName, stockBillEntry, mftechMap.get(stockBill.getDynamicObject("orderentryid").getPkValue()));
            }
            // 说明：生成的领料单设置默认仓库的前提是生成领料单的状态为创建
            // 检查各单据中的仓库字段，如果没有值，则设置默认仓库
            if ("A".equals(stockBill.getString("billstatus"))) {
                for (int i = 0; i < entryCol.size(); i++) {
                    DynamicObject stockBillEntry = entryCol.get(i);
                    MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, stockBillEntry, stockBill.getDynamicObject("orderentryid"));
                    // The map is filled after setStockEntryWarehouse, so it holds each entry's
                    // warehouse as defaulted, keyed by the stock entry pk; entries of bills not in
                    // A are absent.
                    stockEntryIdAndWareHouseDynMap.put(stockBillEntry.getPkValue(), stockBillEntry.getDynamicObject("warehouseid"));
                }
            }
            // Every loaded bill is queued for saving, whether or not any of its entries changed.
            updateStockColl.add(stockBill);
        }
        SaveServiceHelper.update(updateStockColl.toArray(new DynamicObject[updateStockColl.size()]));

        return stockEntryIdAndWareHouseDynMap;
    }

    /**
     * 更新领料单/返工领料单的分录值（不保存），返回分录id与仓库的映射
     *
     * @param stockBills  : 需要的领料单、返工领料单
     * @param mftechMap   : 需要的工序计划数据
     * @param mftSeqIDSet : 需要查询的生产订单 分录ID
     * @return : 分录id与仓库的映射
     */
    public static Map<Object, Object> updateWareHouseManuStock(List<DynamicObject> stockBills, Map<Long, DynamicObject> mftechMap, Set<Long> mftSeqIDSet) {
        // Applies the same per-entry update as updateManuStock to bills the caller already holds,
        // using each bill's own entity name. Nothing is saved here, so the caller must persist the
        // bills. Missing inputs return null before stockBills is touched.
        if (mftechMap == null || mftSeqIDSet == null || mftSeqIDSet.size() < 1) {
            return null;
        }


        Map<Object, Object> stockEntryIdAndWareHouseDynMap = new HashMap<>(16);

        for (DynamicObject stockBill : stockBills) {

            DynamicObject mtfOrg = stockBill.getDynamicObject("org");
            DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject stockBillEntry = entryCol.get(i);
                updateMftStockEntry(stockBill.getDataEntityType().getName(), stockBillEntry, mftechMap.get(stockBill.getDynamicObject("orderentryid").getPkValue()));
            }
            // 说明：生成的领料单设置默认仓库的前提是生成领料单的状态为创建
            // 检查各单据中的仓库字段，如果没有值，则设置默认仓库
            if ("A".equals(stockBill.getString("billstatus"))) {
                for (int i = 0; i < entryCol.size(); i++) {
                    DynamicObject stockBillEntry = entryCol.get(i);
                    MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, stockBillEntry, stockBill.getDynamicObject("orderentryid"));
                    stockEntryIdAndWareHouseDynMap.put(stockBillEntry.getPkValue(), stockBillEntry.getDynamicObject("warehouseid"));

                }
            }

        }

        return stockEntryIdAndWareHouseDynMap;
    }


    /**
     * 批量修改工序状态，返回错误信息
     */
    public static List<String> changeEntryStatus(String entityName, String status, boolean cancel, String operateKey, List<Object> objects, DynamicObject[] technicsBills, String orderName) {
        // Batch form that validates and applies status to every entry of technicsBills whose pk
        // string is in objects, in two passes. The first pass gathers the order entry ids that
        // need a task check (non-408 bills) and a plan-status check (non-voided entries under
        // release, start, finish or closed), so the orders are loaded in bulk once. The second
        // pass runs the single form's rules against those in-memory orders. Changed bills are
        // saved together at the end, and order task statuses are not pushed here. An empty bill
        // array returns null.
        if (technicsBills == null || technicsBills.length < 1) {
            return null;
        }


        Set<String> objectSet = new HashSet<>(objects.size());
        for (Object object : objects) {
            // Each element of objects is cast to String, so pks must be passed as strings; a Long
            // element throws ClassCastException.
            objectSet.add((String) object);
        }
        List<String> errors = new ArrayList<>();
        // With a null cacheMap, isOutBill keeps no memo between calls, and each call reads the biz
        // type through loadSingleFromCache.
        Map<Object, Boolean> cacheMap = null;
        Set<Long> mftIDTaskSet = new HashSet<>(16);
        Set<Long> mftIDBizSet = new HashSet<>(16);
        for (DynamicObject technicsBill : technicsBills) {
            DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                if ("sfc_manftech".equals(technicsBill.getDataEntityType().getName()) && "1002".equals(entryCol.get(j).getString("machiningtype"))) {
                }
                if (!objectSet.contains(entryCol.get(j).getPkValue().toString())) {
                    continue;
                }

                // A void request needs no order data, so the first pass collects nothing for it.
                if ("".equals(status)) {
                    continue;
                }
                Boolean isoutbill = isOutBill(technicsBill.getDynamicObject("transactiontype"), cacheMap);
                if (!isoutbill) {
                    mftIDTaskSet.add((Long) technicsBill.getDynamicObject("mftentryseq").getPkValue());
                }
                // 还有一个是否下达
                if (!entryCol.get(j).getBoolean("oprinvalid") && (operateKey.equals("donothing_release") || operateKey.equals("donothing_start") || operateKey.equals("donothing_finish") || operateKey.equals("donothing_closed"))) {
                    mftIDBizSet.add((Long) technicsBill.getDynamicObject("mftentryseq").getPkValue());
                }
            }
        }
        Map<Long, DynamicObject> orderTaskMap = null;
        Map<Long, DynamicObject> orderBizMap = null;
        if (mftIDTaskSet != null && mftIDTaskSet.size() > 0) {
            // Each set is loaded separately through getOrderObjByEntryId, and each map keys every
            // entry id of each loaded order to its header.
            orderTaskMap = getOrderObjByEntryId(mftIDTaskSet);
        }
        if (mftIDBizSet != null && mftIDBizSet.size() > 0) {
            orderBizMap = getOrderObjByEntryId(mftIDBizSet);
        }

        // One user id and one timestamp are taken for the whole batch, so every changed bill gets
        // the same modifytime.
        long userId = RequestContext.get().getCurrUserId();
        Date curDate = new Date();
        List<DynamicObject> updateList = new ArrayList(technicsBills.length);
        for (DynamicObject technicsBill : technicsBills) {
            DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                if ("sfc_manftech".equals(technicsBill.getDataEntityType().getName()) && "1002".equals(entryCol.get(j).getString("machiningtype"))) {
                }
                if (!objectSet.contains(entryCol.get(j).getPkValue().toString())) {
                    continue;
                }

                StringBuffer error = new StringBuffer();
                Long mftentryseqID = (Long) technicsBill.getDynamicObject("mftentryseq").getPkValue();
                // Void toggling only queues the bill; it is saved with the others at the end or on
                // an early return.
                if ("".equals(status)) {
                    // 作废标志
                    String oldStatus = entryCol.get(j).getString("oprstatus");
                    ArrayList<String> status1 = new ArrayList<>(Arrays.asList("A", "B", "C"));
                    if (status1.contains(oldStatus)) {
                        if ((entryCol.get(j).getBoolean("oprinvalid") && !cancel) || (!entryCol.get(j).getBoolean("oprinvalid") && cancel)) {
                            entryCol.get(j).set("oprinvalid", cancel);
                            if (!updateList.contains(technicsBill)) {
                                updateList.add(technicsBill);
                            }
                        }
                    }
                    continue;
                }

                Boolean isoutbill = isOutBill(technicsBill.getDynamicObject("transactiontype"), cacheMap);
                if (!isoutbill) {
                    // When an order is missing from orderTaskMap, a null is passed, and
                    // checkManuOrderEntryStatus reports the order as deleted.
                    error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", "", "", orderTaskMap == null ? null : orderTaskMap.get(mftentryseqID), mftentryseqID, orderName);
                    if (error.length() > 0) {
                        errors.add(error.toString());

                        continue;
                    }
                }
                // An unaudited bill stops the whole batch. Bills already changed are saved first,
                // and entries after this one, in this bill or in later bills, are not processed.
                if (!"C".equals(technicsBill.getString("billstatus"))) {
                    errors.add(String.format(ResManager.loadKDString("工序计划（%s）未审核。", "CheckManuOrderUtil_27", "bd-mpdm-common"), technicsBill.getString("billno")));
                    if (updateList.size() > 0) {
                        SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
                    }
                    return errors;
                }
                if (entryCol.get(j).getBoolean("oprinvalid")) {
                    String format = String.format(ResManager.loadKDString("工序已作废（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_6", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                    errors.add(format);

                    continue;
                }
                String oldStatus = entryCol.get(j).getString("oprstatus");
                // 检查工序的当前状态与操作是否满足条件
                switch (operateKey) {
                    case "donothing_confirm": {
                        ArrayList<String> status1 = new ArrayList<>(Arrays.asList("A", "B"));
                        if (!status1.contains(oldStatus)) {
                            String format = String.format(ResManager.loadKDString("工序状态不满足“创建”或者“计划”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_7", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                            errors.add(format);

                            continue;
                        }
                        break;
                    }
                    case "donothing_release": {
                        ArrayList<String> status1 = new ArrayList<>(Arrays.asList("A", "B", "C"));
                        if (!status1.contains(oldStatus)) {
                            String format = String.format(ResManager.loadKDString("工序状态不满足“计划”或者“计划确认”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_8", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                            errors.add(format);

                            continue;
                        }
                        // Plan-status checks read orderBizMap, which the first pass filled for
                        // exactly these operate keys.
                        error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", "", "", orderBizMap == null ? null : orderBizMap.get(mftentryseqID), mftentryseqID, orderName);
                        break;
                    }
                    case "donothing_start": {
                        if (!"D".contains(oldStatus)) {
                            String format = String.format(ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划下达]。", "CheckManuOrderUtil_9", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                            errors.add(format);

                            continue;
                        }
                        error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", "", "", orderBizMap == null ? null : orderBizMap.get(mftentryseqID), mftentryseqID, orderName);
                        break;
                    }
                    case "donothing_finish": {
                        ArrayList<String> status1 = new ArrayList<>(Arrays.asList("D", "E"));
                        if (!status1.contains(oldStatus)) {
                            String format = String.format(ResManager.loadKDString("工序计划[%1$s]工序序列[%2$s]工序号[%3$s]不为[计划下达]或[开工]。", "CheckManuOrderUtil_10", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                            errors.add(format);

                            continue;
                        }
                        error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", "", "", orderBizMap == null ? null : orderBizMap.get(mftentryseqID), mftentryseqID, orderName);
                        break;
                    }
                    case "donothing_closed": {
                        if (!"F".contains(oldStatus)) {
                            String format = String.format(ResManager.loadKDString("工序状态不满足“完工”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_20", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                            errors.add(format);

                            continue;
                        }
                        error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus", "", "", orderBizMap == null ? null : orderBizMap.get(mftentryseqID), mftentryseqID, orderName);
                        break;
                    }
                    case "donothing_unplan": {
                        ArrayList<String> status1 = new ArrayList<>(Arrays.asList("C", "D", "E", "F", "G"));
                        if (!status1.contains(oldStatus)) {
                            String format = String.format(ResManager.loadKDString("工序状态不满足“计划确认”、“下达”、“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_11", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                            errors.add(format);

                            continue;
                        }
                        break;
                    }
                    case "donothing_unconfirm": {
                        ArrayList<String> status1 = new ArrayList<>(Arrays.asList("D", "E", "F", "G"));
                        if (!status1.contains(oldStatus)) {
                            String format = String.format(ResManager.loadKDString("工序状态不满足“下达”、“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_13", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                            errors.add(format);

                            continue;
                        }
                        break;
                    }
                    case "donothing_unrelease": {
                        ArrayList<String> status1 = new ArrayList<>(Arrays.asList("E", "F", "G"));
                        if (!status1.contains(oldStatus)) {
                            errors.add(String.format(ResManager.loadKDString("工序状态不满足“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_14", "bd-mpdm-common"), technicsBill.get("billno"), entryCol.get(j).get("oprparent"), entryCol.get(j).get("oprno")));

                            continue;
                        }
                        break;
                    }
                    case "donothing_unstart": {
                        ArrayList<String> status1 = new ArrayList<>(Arrays.asList("F", "G"));
                        if (!status1.contains(oldStatus)) {
                            String format = String.format(ResManager.loadKDString("工序状态不满足“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_18", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                            errors.add(format);

                            continue;
                        }
                        break;
                    }
                    case "donothing_unfinish": {
                        if (!"G".contains(oldStatus)) {
                            String format = String.format(ResManager.loadKDString("工序状态不满足“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "CheckManuOrderUtil_19", "bd-mpdm-common"), technicsBill.getString("billno"), entryCol.get(j).getString("oprparent"), entryCol.get(j).getString("oprno"));
                            errors.add(format);

                            continue;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (error.length() > 0) {
                    errors.add(error.toString());

                    continue;
                }
                // The status is written only after every check has passed, and the bill is queued
                // once even when several of its entries change.
                entryCol.get(j).set("oprstatus", status);
                technicsBill.set("modifier", userId);
                technicsBill.set("modifytime", curDate);
                if (!updateList.contains(technicsBill)) {
                    updateList.add(technicsBill);
                }
                if (!isoutbill) {
                }
                continue;
            }
        }
        // A single update call persists all changes, void toggles included.
        if (updateList != null && updateList.size() > 0) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }
        return errors;
    }


    /**
     * Tells whether a transaction type has biz type number 408 with isprocedure set; callers then
     * skip the order-entry checks. A null type gives false. Results are memoized in cacheMap by
     * the transaction type pk. A map passed in is filled, but when it is null a local map is
     * created and the result is not visible to the caller.
     */
    public static boolean isOutBill(DynamicObject transaction, Map<Object, Boolean> cacheMap) {
        if (transaction == null) {
            return false;
        }

        if (cacheMap == null) {
            cacheMap = new HashMap<>(16);
        }

        if (cacheMap.containsKey(transaction.getPkValue())) {
            return cacheMap.get(transaction.getPkValue());
        }

        Boolean isoutbill = false;
        DynamicObject bizType = transaction.getDynamicObject("transactiontype");
        // Only the number field is read, through the platform's cached single-object loader,
        // unlike the full bd_biztype load in the single-entry changeEntryStatus.
        bizType = BusinessDataServiceHelper.loadSingleFromCache(bizType.getPkValue(), "bd_biztype", "number");
        if ("408".equals(bizType.getString("number")) && transaction.getBoolean("isprocedure")) {
            isoutbill = true;
        }
        cacheMap.put(transaction.getPkValue(), isoutbill);

        return isoutbill;
    }


    /**
     * 获取对应的工单数据
     */
    public static Map<Long, DynamicObject> getOrderObjByEntryId(Set<Long> orderEntryIds) {
        // Loads pom_mftorder whatever the caller's order entity is, and maps the id of every entry
        // of each loaded order, including entries not requested, to its header. For example,
        // asking for one entry of an order with three entries yields three keys that point to the
        // same header.
        QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.materielmasterid,treeentryentity.baseunit,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.pid,treeentryentity.taskstatus";

        DynamicObject[] dyColl = BusinessDataServiceHelper.load("pom_mftorder", selectFields, new QFilter[]{filter});
        Map<Long, DynamicObject> dyMap = new HashMap<>(16);
        for (int i = 0; i < dyColl.length; i++) {
            DynamicObject dy = dyColl[i];
            for (int j = 0; j < dy.getDynamicObjectCollection("treeentryentity").size(); j++) {
                dyMap.put(dy.getDynamicObjectCollection("treeentryentity").get(j).getLong("id"), dy);
            }
        }
        return dyMap;
    }


    /**
     * In-memory counterpart of the ORM overload, used by the batch changeEntryStatus. A null or
     * pk-less header means the order was deleted, and a header without entryID means the entry was
     * deleted. Each message carries its own trailing newline in the resource text.
     */
    public static StringBuffer checkManuOrderEntryStatus(String checkType, String billno, String operationName, DynamicObject orderDy, Long entryID, String orderName) {
        StringBuffer errors = new StringBuffer();
        if (orderDy == null || orderDy.getPkValue() == null) {
            errors.append(ResManager.loadKDString("工序计划对应生产工单已被删除。\n", "CheckManuOrderUtil_28", "bd-mpdm-common"));

            return errors;
        }

        boolean isfind = false;
        DynamicObject manuEntryObj = null;
        for (int j = 0; j < orderDy.getDynamicObjectCollection("treeentryentity").size(); j++) {
            manuEntryObj = orderDy.getDynamicObjectCollection("treeentryentity").get(j);
            // entryID is a Long, so equals matches only Long pks.
            if (!entryID.equals(manuEntryObj.getPkValue())) {
                continue;
            }


            if ("checkTaskStatus".equals(checkType)) {
                if ("B".equals(manuEntryObj.getString("bizstatus"))) {
                    errors.append(String.format(ResManager.loadKDString("%1$s（编号：%2$s；行号：%3$s）的业务状态为挂起，不允许改变工序状态。\n", "CheckManuOrderUtil_29", "bd-mpdm-common"), orderName, orderDy.get("billno"), j + 1));
                } else if ("C".equals(manuEntryObj.getString("bizstatus"))) {
                    errors.append(String.format(ResManager.loadKDString("%1$s（编号：%2$s；行号：%3$s）的业务状态为关闭，不允许改变工序状态。\n", "CheckManuOrderUtil_30", "bd-mpdm-common"), orderName, orderDy.get("billno"), j + 1));

                } else if ("D".equals(manuEntryObj.getString("bizstatus"))) {
                    errors.append(String.format(ResManager.loadKDString("%1$s（%2$s）行业务状态为结案，不允许改变工序状态。\n", "CheckManuOrderUtil_31", "bd-mpdm-common"), orderName, orderDy.get("billno")));
                }
            } else if ("checkBizStatus".equals(checkType)) {

                if (!"C".equals(manuEntryObj.getString("planstatus"))) {
                    errors.append(String.format(ResManager.loadKDString("%1$s（编号：%2$s；行号：%3$s）的计划状态不为下达，不允许%4$s。\n", "CheckManuOrderUtil_32", "bd-mpdm-common"), orderName, orderDy.get("billno"), j + 1, operationName));

                }


            }
            // isfind is set for any checkType once the entry is found, so an unknown checkType
            // returns an empty buffer.
            isfind = true;
            break;
        }
        if (!isfind) {
            errors.append(ResManager.loadKDString("工序计划对应生产工单分录已被删除。\n", "CheckManuOrderUtil_33", "bd-mpdm-common"));

            return errors;
        }

        return errors;
    }


    /**
     * Recomputes one order entry's taskstatus from all operation statuses of its plan and saves
     * the order only when the value changed. Each side may be given as an object or as an id. The
     * call does nothing when both are missing (null, or id 0) for the order or for the plan. The
     * entry used is the plan's mftentryseq; orderEntryID serves only to load the order.
     */
    public static void updateManuOrderEntryStatus(String orderType, String manftechType, DynamicObject orderDy, DynamicObject manftechDy, Long orderEntryID, Long manftechEntryID) {
        if (orderDy == null && (orderEntryID == null || orderEntryID == 0)) return;
        if (manftechDy == null && (manftechEntryID == null || manftechEntryID == 0)) return;
        orderDy = getOrderDy(orderType, orderDy, orderEntryID);
        manftechDy = getManfTechDy(manftechType, manftechDy, manftechEntryID);
        Object entryPk = manftechDy.getDynamicObject("mftentryseq").getPkValue();

        // flag is set when any operation is A to D, flag1 when any is E, and flag2 when any is F
        // or G. The result is D when E and F/G both occur, B for E without F/G, D for F/G
        // alongside A to D without E, C for F/G alone, and A otherwise. For example, operations D
        // and F give D, F and G give C, and an empty list gives A.
        Set<String> status = Sets.newHashSet("A", "B", "C", "D");
        Set<String> status1 = Sets.newHashSet("F", "G");
        for (int i = 0; i < orderDy.getDynamicObjectCollection("treeentryentity").size(); i++) {
            DynamicObject entryObj = orderDy.getDynamicObjectCollection("treeentryentity").get(i);
            if (!entryPk.equals(entryObj.getPkValue())) continue;

            // Children are entries whose pid equals the entry pk, compared as strings. They
            // receive the same status, and their start time is not touched.
            List<DynamicObject> subEntryObjs = new ArrayList();
            for (int j = 0; j < orderDy.getDynamicObjectCollection("treeentryentity").size(); j++) {
                if (entryPk.toString().equals(orderDy.getDynamicObjectCollection("treeentryentity").get(j).get("pid").toString())) {
                    subEntryObjs.add(orderDy.getDynamicObjectCollection("treeentryentity").get(j));
                }
            }

            boolean flag = false;
            boolean flag1 = false;
            boolean flag2 = false;
            boolean isUpdate = false;

            for (int k = 0; k < manftechDy.getDynamicObjectCollection("oprentryentity").size(); k++) {
                DynamicObject technicsEntryObj = manftechDy.getDynamicObjectCollection("oprentryentity").get(k);
                if (status.contains(technicsEntryObj.getString("oprstatus"))) {
                    flag = true;
                }
                if ("E".equals(technicsEntryObj.getString("oprstatus"))) {
                    flag1 = true;
                }
                if (status1.contains(technicsEntryObj.getString("oprstatus"))) {
                    flag2 = true;
                }
            }

            if (flag) {
                if (flag1) {
                    if (flag2) {
                        // Each branch writes only when the status actually differs, so isUpdate
                        // stays false, and no save happens, when the order already matches.
                        if (!"D".equals(entryObj.getString("taskstatus"))) {
                            entryObj.set("taskstatus", "D");
                            updateSubEntryObjs(subEntryObjs, "D");

                            isUpdate = true;
                        }
                    } else {
                        if (!"B".equals(entryObj.getString("taskstatus"))) {
                            entryObj.set("taskstatus", "B");
                            updateSubEntryObjs(subEntryObjs, "B");

                            isUpdate = true;
                        }
                    }
                } else {
                    if (flag2) {
                        if (!"D".equals(entryObj.getString("taskstatus"))) {
                            entryObj.set("taskstatus", "D");
                            updateSubEntryObjs(subEntryObjs, "D");

                            isUpdate = true;
                        }
                    } else {
                        if (!"A".equals(entryObj.getString("taskstatus"))) {
                            entryObj.set("taskstatus", "A");
                            updateSubEntryObjs(subEntryObjs, "A");

                            isUpdate = true;
                        }
                    }
                }
            } else {
                if (flag1) {
                    if (flag2) {
                        if (!"D".equals(entryObj.getString("taskstatus"))) {
                            entryObj.set("taskstatus", "D");
                            updateSubEntryObjs(subEntryObjs, "D");

                            isUpdate = true;
                        }
                    } else {
                        if (!"B".equals(entryObj.getString("taskstatus"))) {
                            entryObj.set("taskstatus", "B");
                            updateSubEntryObjs(subEntryObjs, "B");

                            isUpdate = true;
                        }
                    }
                } else {
                    if (flag2) {
                        if (!"C".equals(entryObj.getString("taskstatus"))) {
                            entryObj.set("taskstatus", "C");
                            updateSubEntryObjs(subEntryObjs, "C");

                            isUpdate = true;
                        }
                    } else {
                        if (!"A".equals(entryObj.getString("taskstatus"))) {
                            entryObj.set("taskstatus", "A");
                            updateSubEntryObjs(subEntryObjs, "A");

                            isUpdate = true;
                        }
                    }
                }
            }
            // After saving, DataEntityCacheManager for the entry type is asked to drop its cached
            // data (removeByDt), so later loads do not return the old status.
            if (isUpdate) {
                SaveServiceHelper.save(new DynamicObject[]{orderDy});
                DynamicObjectCollection entryEntity = orderDy.getDynamicObjectCollection("treeentryentity");
                // The empty check guards get(0), which is needed to obtain the entry type.
                if (!entryEntity.isEmpty()) {
                    IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
                    cacheManager.removeByDt();
                }
            }
        }
    }

    /**
     * Returns the given order unchanged. Otherwise it loads the header owning orderEntryID with
     * only the id, pid and taskstatus of its entries, which is all updateManuOrderEntryStatus
     * reads; the result is null when nothing is found.
     */
    public static DynamicObject getOrderDy(String orderType, DynamicObject orderDy, Long orderEntryID) {
        if (orderDy != null) {
            return orderDy;
        }
        QFilter filter = new QFilter("treeentryentity.id", "=", orderEntryID);
        String selectFields = "id,treeentryentity.pid,treeentryentity.taskstatus,treeentryentity.id";

        orderDy = BusinessDataServiceHelper.loadSingle(orderType, selectFields, new QFilter[]{filter});
        return orderDy;
    }

    /**
     * Returns the given plan unchanged. Otherwise it loads the plan owning manftechEntryID with
     * oprstatus and mftentryseq, which is enough to locate the order entry and derive its task
     * status.
     */
    public static DynamicObject getManfTechDy(String manftechType, DynamicObject manftechDy, Long manftechEntryID) {
        if (manftechDy != null) {
            return manftechDy;
        }
        QFilter filter = new QFilter("oprentryentity.id", "=", manftechEntryID);
        String selectFields = "id,billno,oprentryentity.id,oprentryentity.oprstatus,billstatus,mftentryseq";

        manftechDy = BusinessDataServiceHelper.loadSingle(manftechType, selectFields, new QFilter[]{filter});
        return manftechDy;
    }


    /**
     * Copies a task status onto child entries and leaves startworktime untouched; a null or empty
     * list is ignored.
     */
    private static void updateSubEntryObjs(List<DynamicObject> subEntryObjs, String value) {
        if (subEntryObjs == null || subEntryObjs.size() < 1) {
            return;
        }

        for (DynamicObject obj : subEntryObjs) {
            obj.set("taskstatus", value);
        }
    }

    /**
     * Variant that also sets startworktime on each child; passing null clears it when an entry is
     * reset to A.
     */
    private static void updateSubEntryObjs(List<DynamicObject> subEntryObjs, String value, Date date) {
        if (subEntryObjs == null || subEntryObjs.size() < 1) {
            return;
        }
        for (DynamicObject obj : subEntryObjs) {
            obj.set("taskstatus", value);
            obj.set("startworktime", date);
        }
    }

    /**
     * 查询成本核算起始信息，按每批500个组织调用核算服务
     *
     * @param orgIds      组织id集合
     * @param orgViewType 组织视图类型
     * @return 各组织的核算起始信息
     */
    private static List<Map<String, Object>> cadQueryStartCostAccountInfo(List<Long> orgIds,String orgViewType) {
        // A null list is rejected with a KDBizException instead of calling the service.
        if (orgIds == null) {
            ErrorCode errorCode = new ErrorCode("paramError", "paramError");
            throw new KDBizException(errorCode, "orgIds is null");
        }

        List<List<Long>> subList = MPDMListUtils.getSubList(500,orgIds);
        List<Map<String,Object>> returnMapList = new ArrayList<Map<String,Object>>(16);
        for (List<Long> orgLs:subList){
            // Each chunk from MPDMListUtils.getSubList is sent with orgViewType to
            // StartCostAccountService of the macc cad app through DispatchServiceHelper. The
            // returned maps are appended in chunk order, so the combined list follows the order of
            // the chunks.
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("macc", "cad", "StartCostAccountService", "queryStartCostAccountInfoList", new Object[]{orgLs,orgViewType});
            returnMapList.addAll(mapList);
        }

        return returnMapList;
    }

    /**
     * 获取工单订单核算组织的核算起始日期-1的映射
     */
    private static Map<Long,Date> getCostSubOneDateMap(Set<Long> orgIds){
        // Null or empty input returns an empty map without calling the service. Rows with no orgId
        // or with a non-Date earliestBeginDate are skipped. orgId is parsed through toString, so a
        // value of "100" or 100 maps to key 100, and a later row for the same org overwrites an
        // earlier one.
        Map<Long,Date> orgId_earliestBeginDate = new HashMap<Long,Date>(16);
        if(orgIds==null){
            return orgId_earliestBeginDate;
        }

        if(orgIds.isEmpty()){
            return orgId_earliestBeginDate;
        }

        List<Map<String, Object>> dataList = cadQueryStartCostAccountInfo(new ArrayList<>(orgIds),"04");
        for (Map<String, Object> dataMap:dataList){
            Object orgId = dataMap.get("orgId");
            if(orgId!=null){
                Object earliestBeginDate = dataMap.get("earliestBeginDate");
                if(earliestBeginDate instanceof Date){
                    Date date = (Date)earliestBeginDate;
                    // addDay with -1 stores the day before the accounting start, which initial
                    // bills use as their start time.
                    orgId_earliestBeginDate.put(Long.valueOf(orgId.toString()),DateUtils.addDay(date,-1));
                }
            }
        }
        return orgId_earliestBeginDate;
    }

    /**
     * 获取工单订单核算组织的核算起始日期-1的映射
     */
    private static Map<Long,Date> getCostSubOneDateMap(DynamicObject[] manuObjs){
        // Only orders flagged isinitbill contribute, and only with an org id that
        // PomDyObjUtil.isNotEmptyId accepts, so a batch without initial bills makes no service
        // call.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject mftOrder:manuObjs){
            boolean isinitbill = mftOrder.containsProperty("isinitbill") && mftOrder.getBoolean("isinitbill");
            if(isinitbill){
                Long orgID = PomDyObjUtil.getDyObjId(mftOrder.get("org"));
                if(PomDyObjUtil.isNotEmptyId(orgID)){
                    orgIds.add(orgID);
                }
            }
        }
        return getCostSubOneDateMap(orgIds);
    }

    /**
     * Derives an initial bill's task status from the received quantities, where sum = quainwaqty +
     * unquainwaqty + scrinwaqty. With baseqty 100, a sum of 40 gives SOMEENDWORK, a sum of 100 or
     * 120 gives ENDWORK, and a sum of 0 keeps B.
     */
    private static String getTaskStatus(DynamicObject entry){
        String taskStatus = "B";
        BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
        BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
        BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
        BigDecimal baseqty = entry.getBigDecimal("baseqty"); // 基本计划数量
        BigDecimal sum =quainwaqty.add(unquainwaqty).add(scrinwaqty);
        if(sum.compareTo(BigDecimal.ZERO)>0 && sum.compareTo(baseqty)<0){
            taskStatus = ManuBillTaskStatusEnum.SOMEENDWORK.getValue();
        }else if(sum.compareTo(baseqty)>=0){
            taskStatus = ManuBillTaskStatusEnum.ENDWORK.getValue();
        }
        return taskStatus;
    }


    /**
     * Variant for query results held as maps with flat keys such as "treeentryentity.bizstatus",
     * with type inserted into the messages. A null map reports the entry as deleted.
     * checkTaskStatus rejects bizstatus B and C only, and checkBizStatus rejects any planstatus
     * other than C.
     */
    public static StringBuffer checkManuOrderEntryStatus(String checkType, String billno, String operationName, Map<String,Object> orderMap, String type) {
        StringBuffer errors = new StringBuffer();
        if (orderMap == null) {
            errors.append(String.format(ResManager.loadKDString("工序计划对应%s工单分录已被删除。","CheckManuOrderUtil_40", "bd-mpdm-common"),type)).append("\n");
            return errors;
        }

        if ("checkTaskStatus".equals(checkType)) {
            if ("B".equals(orderMap.get("treeentryentity.bizstatus"))) {
                errors.append(String.format(ResManager.loadKDString("%1$s工单[%2$s]行业务状态状态为挂起,不可以改变工序状态。","CheckManuOrderUtil_41", "bd-mpdm-common"),type,orderMap.get("billno"))).append("\n");
            } else if ("C".equals(orderMap.get("treeentryentity.bizstatus"))) {
                errors.append(String.format(ResManager.loadKDString("%1$s工单[%2$s]行业务状态状态为关闭,不可以改变工序状态。","CheckManuOrderUtil_42", "bd-mpdm-common"),type,orderMap.get("billno"))).append("\n");
            }
        } else if ("checkBizStatus".equals(checkType)) {
            if (!"C".equals(orderMap.get("treeentryentity.planstatus")))
            {
                // operationName is appended after the formatted text, followed by a full stop and
                // a newline, so the operation is named at the end of the message.
                errors.append(String.format(ResManager.loadKDString("%1$s工单[%2$s]行计划状态不为下达,不允许",  "CheckManuOrderUtil_43", "bd-mpdm-common"),type,orderMap.get("billno"))).append(operationName).append("。\n");

            }
        }
        return errors;
    }

}
