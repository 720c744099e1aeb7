/*
 * Fills in and recalculates the operation entries of a manufacturing-technique change bill after
 * import, working on `DynamicObject` bills in place. `setOprEntryEntity` matches each imported
 * operation to the source bill by entry id. Matched rows copy values and activities from the
 * source. Unmatched rows get defaults and route data and are flagged "A". `autoFillManftchChange`
 * then runs a fixed chain of private steps over the same bill: organisations, times, control
 * strategy, quantities and their base-unit conversions, inspection fields, and finally a rebuild
 * of activity rows. Later steps read fields written by earlier ones, so the call order inside that
 * chain matters.
 */
package kd.bd.mpdm.common.manuftech.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.mftorder.helper.OrgHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * 变更单导入数据时数据设置工具类
 */
public class ManuftechChangeImportUtils {

    /**
     * Reconciles the imported operations (xmanftechBill) against the source bill (origin). Rows
     * whose oprentryid points at an origin operation are refreshed from it. All other rows are
     * treated as new and initialised from origin, the first process-sequence row and the process
     * route. Reading `proentryentity.get(0)` requires at least one process-sequence row, otherwise
     * the collection access throws.
     */
    public static void setOprEntryEntity(DynamicObject xmanftechBill, DynamicObject origin) {
        // 获取工序分录
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        DynamicObjectCollection oOprEntryEntity = origin.getDynamicObjectCollection("oprentryentity");
        // Indexes origin operations by entry id; Collectors.toMap throws IllegalStateException if
        // two origin rows share an id.
        Map<Long, DynamicObject> oOprEntryOprIdXObj = oOprEntryEntity.stream().collect(Collectors.toMap(x -> x.getLong("id"), r -> r));
        // 获取首行工序序列信息
        DynamicObject xProentryentity = xmanftechBill.getDynamicObjectCollection("proentryentity").get(0);


        Set<Object> sets = new HashSet<>(1);
        Map<Object, DynamicObject> orderEntryMap = new HashMap<>(1);
        DynamicObject mftEntrySeq = xmanftechBill.getDynamicObject("mftentryseq");
        // The order entry id is only known when mftentryseq is set; when it is null
        // `orderEntryMap` stays empty, so every new row later gets a null order entry and skips
        // route initialisation.
        Object orderEntryId = mftEntrySeq != null ? mftEntrySeq.getPkValue() : null;
        if (orderEntryId != null) {
            sets.add(orderEntryId);
            // Fills orderEntryMap for the single order entry id, which is later looked up with the
            // same key `orderEntryId`.
            ManuftechCreateBillUtil.getOrderEntityMap("pom_mftorder", sets, orderEntryMap);
        }
        Map<Long, DynamicObject> routeOprIdObj = new HashMap<>(1);
        DynamicObject processRouteObj = xmanftechBill.getDynamicObject("processroute");
        if (processRouteObj != null) {
            // The route reference on the bill is reloaded from cache by primary key so its
            // `processentry` rows are available. Those rows are keyed by their entry id and
            // matched against each operation's oprsourceentryid.
            processRouteObj = BusinessDataServiceHelper.loadSingleFromCache(processRouteObj.getPkValue(),
                    processRouteObj.getDataEntityType().getName());
            DynamicObjectCollection processEntry = processRouteObj.getDynamicObjectCollection("processentry");
            routeOprIdObj.putAll(processEntry.stream()
                    .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity())));
        }
        for (DynamicObject xOpr : xOprEntryEntity) {
            DynamicObject oprEntryId = xOpr.getDynamicObject("oprentryid");
            Long oprId = oprEntryId != null ? oprEntryId.getLong("id") : null;
            // A null oprId (no oprentryid link) never matches, because the map keys come from
            // origin entry ids, so unlinked rows always take the new-row branch.
            if (oOprEntryOprIdXObj.containsKey(oprId)) {
                DynamicObject oOpr = oOprEntryOprIdXObj.get(oprId);
                //修改
                ManuftechCreateBillUtil.setOprEntryValue(oOpr, xOpr);
                // 更新工艺活动明细
                DynamicObjectCollection oActs = oOpr.getDynamicObjectCollection("actsubentryentity");
                DynamicObjectCollection dynamicObjectCollection = xOpr.getDynamicObjectCollection("actsubentryentity");
                // Removing the collection from itself empties it, so the activity rows are rebuilt
                // only from the origin operation rather than appended to the imported ones.
                dynamicObjectCollection.removeAll(dynamicObjectCollection);
                for (DynamicObject oAct : oActs) {
                    ManuftechCreateBillUtil.setActSubEntryEntityValue(oAct, dynamicObjectCollection.addNew());
                }
            } else {
                // The origin bill, not the imported one, is passed as the source of defaults, so
                // quantities and plan times of a new row come from origin or from the first
                // sequence's upstream technique.
                initNewOprEntryEntity(origin, xOpr, xProentryentity);
                initNewOprRouteInfo(xOpr, routeOprIdObj.get(xOpr.getLong("oprsourceentryid")),
                        orderEntryMap.get(orderEntryId));
                // Marks the row as added, which distinguishes it from the "B" rows that
                // setActSubEntryByModify rebuilds later.
                xOpr.set("oprchangetype", "A");
            }
        }
    }

    /**
     * Overlays route and order data on a newly added operation. When either the route entry or the
     * order entry is missing, it leaves the defaults from initNewOprEntryEntity untouched.
     */
    private static void initNewOprRouteInfo(DynamicObject xOpr, DynamicObject routeOpr, DynamicObject orderEntry) {
        if (routeOpr == null || orderEntry == null) {
            return;
        }
        ManuftechCreateBillUtil.setOprEntryEntityValue(routeOpr, orderEntry, xOpr);
        // 更新工艺活动明细
        DynamicObjectCollection xActs = xOpr.getDynamicObjectCollection("actsubentryentity");
        // Activity and resource rows are cleared before the helper repopulates them, so the new
        // row does not keep imported subentries alongside the route-derived ones.
        xActs.clear();
        // 更新资源信息
        DynamicObjectCollection xResSubs = xOpr.getDynamicObjectCollection("ressubentryentity");

        xResSubs.clear();
        ManuftechCreateBillUtil.setActSubEntryEntityValue(routeOpr, orderEntry, xOpr);
    }

    /**
     * 用来自动填充字段名
     *
     * @param xmanftechBill
     * @param origin
     */
    public static void autoFillManftchChange(DynamicObject xmanftechBill, DynamicObject origin) {
        // 核算组织设置
        reDealAccountOrg(xmanftechBill);
        // 交叉核算
        dealOprOrg(xmanftechBill);
        // 最早开始时间、最晚完成时间不为空时同步为计划开始时间、计划完工时间
        oprearliestbegintimeChange(xmanftechBill);
        // 根据工序控制策略同步抽检方式和加工类型
        oprctrlstrategyChange(xmanftechBill);

        // Copies the standard quantity into oprqty first, so the ratio steps just below compute
        // upper and lower limits from that quantity.
        oprstandardqtyChange(xmanftechBill);

        machiningtypeChange(xmanftechBill);
        // upperratio修改联动上限数量
        upperratioChange(xmanftechBill);
        // floorratio修改联动下限数量
        floorratioChange(xmanftechBill);

        // headQtyChange and operationQtyChange then rescale oprqty and oprstandardqty, which makes
        // the limits computed above stale; oprqtyChange recomputes them afterwards through
        // otherQtyChange.
        headQtyChange(xmanftechBill);

        // Reads the same inputs and writes the same three fields as headQtyChange with the same
        // formula, so where both run the results agree. Unlike headQtyChange, this step also runs
        // when mftentryseq is empty.
        operationQtyChange(xmanftechBill);

        oprplanfinishtimeChange(xmanftechBill);

        // Runs after the quantity rescaling so each process sequence takes its quantity from the
        // final oprqty of its lowest-numbered operation.
        oprqtyChange(xmanftechBill);

        //  工序输出品/输入品为空时清空相关字段
        processOutPutInPutChange(xmanftechBill);
        //  首检
        firstinspectionChange(xmanftechBill);

        // Report-quantity totals and their base-unit values are derived last, after units and
        // quantities are settled; setActSubEntryByModify then rebuilds activity rows for modified
        // operations.
        reCalculateQty(xmanftechBill);
        setActSubEntryByModify(xmanftechBill);
    }

    /**
     * Rebuilds activity rows for operations flagged "B" from the matching process-route entry and
     * the order entry. Rows whose oprsourceentryid has no route entry keep their current
     * activities.
     */
    public static void setActSubEntryByModify(DynamicObject xmanftechBill) {
        DynamicObjectCollection oprentryentity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        Map<Long, DynamicObject> routeOprIdObj = new HashMap<>(1);
        DynamicObject processRouteObj = xmanftechBill.getDynamicObject("processroute");
        if (processRouteObj != null) {
            processRouteObj = BusinessDataServiceHelper.loadSingleFromCache(processRouteObj.getPkValue(),
                    processRouteObj.getDataEntityType().getName());
            DynamicObjectCollection processEntry = processRouteObj.getDynamicObjectCollection("processentry");
            routeOprIdObj.putAll(processEntry.stream()
                    .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity())));
        }
        Set<Object> sets = new HashSet<>(1);
        Map<Object, DynamicObject> orderEntryMap = new HashMap<>(1);
        DynamicObject mftEntrySeq = xmanftechBill.getDynamicObject("mftentryseq");
        // Without mftentryseq there is no order entry to pass to the helper, so the method returns
        // without touching any row, even though the route was already loaded.
        if (mftEntrySeq == null) {
            return;
        }
        Object orderEntryId = mftEntrySeq.getPkValue();
        sets.add(orderEntryId);
        ManuftechCreateBillUtil.getOrderEntityMap("pom_mftorder", sets, orderEntryMap);
        for (DynamicObject xOpr : oprentryentity) {
            // Only "B" rows are rebuilt here; "A" rows already got route activities in
            // setOprEntryEntity.
            if ("B".equals(xOpr.getString("oprchangetype"))) {
                DynamicObject processEntry = routeOprIdObj.get(xOpr.getLong("oprsourceentryid"));
                if (processEntry != null) {
                    ManuftechCreateBillUtil.setActSubEntryEntityValue(processEntry, orderEntryMap.get(orderEntryId), xOpr);
                }
            }
        }
    }

    // 首检
    private static void firstinspectionChange(DynamicObject xmanuFtechObj) {
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            boolean firstCheck = opr.getBoolean("firstinspection");
            // A checked first inspection with an empty control gets "A" as default, an existing
            // value is kept, and an unchecked one always has its control cleared.
            if (firstCheck && StringUtils.isEmpty(opr.getString("firstinspectioncontrol"))) {
                opr.set("firstinspectioncontrol", "A");
            }
            if (!firstCheck) {
                opr.set("firstinspectioncontrol", null);
            }
        }
    }

    /**
     * 采购组织不为空时清空供应商
     *
     * @param xmanuFtechObj
     */
    private static void purchaseorgChange(DynamicObject xmanuFtechObj) {
        // Walks every operation and sets supplier to null wherever purchaseorg holds any value, so
        // the two fields are never both filled after this runs.
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            Object purchaseorg = opr.get("purchaseorg");
            if (purchaseorg != null) {
                opr.set("supplier", null); // 供应商设置为空
            }
        }
    }

    /**
     * Uses isNull, so a blank string counts as empty as well as null. The matching description and
     * plan time are cleared independently for output and input.
     */
    private static void processOutPutInPutChange(DynamicObject xmanuFtechObj) {
        DynamicObjectCollection xProEntryEntity = xmanuFtechObj.getDynamicObjectCollection("proentryentity");
        for (DynamicObject pro : xProEntryEntity) {
            if (isNull(pro.get("processoutput"))) { // 工序输出品
                pro.set("processoutputdesc", null);
                pro.set("processplanouttime", null);
            }
            if (isNull(pro.get("processinput"))) { // 工序输入品
                pro.set("processinputdesc", null);
                pro.set("processplanintime", null);
            }
        }
    }

    /**
     * Copies, for each process sequence, the oprqty of its first operation into processseqqty.
     * Operations belong to a sequence when oprparent equals the sequence's processseq.
     */
    private static void oprqtyChange(DynamicObject xmanuFtechObj) {
        // Recomputes upper and lower limit quantities from the now-final oprqty before the
        // sequence quantity is copied.
        otherQtyChange(xmanuFtechObj);
        DynamicObjectCollection proentryentitys = xmanuFtechObj.getDynamicObjectCollection("proentryentity");
        DynamicObjectCollection oprentryentitys = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");


        for (int i = 0; i < proentryentitys.size(); i++) {
            DynamicObject proentryentity = proentryentitys.get(i);
            // Filters all operations per sequence, so the cost grows with sequences times
            // operations; a sequence with no operations keeps its processseqqty.
            List<DynamicObject> collect = oprentryentitys.stream().filter(opr -> {
                return proentryentity.getString("processseq").equals(opr.get("oprparent"));
            }).collect(Collectors.toList());
            // The operation with the smallest oprno defines the sequence quantity; for example,
            // oprno 20 with qty 40 and oprno 10 with qty 50 gives processseqqty 50.
            Optional<DynamicObject> dynamicObject = collect.stream().min(Comparator.comparing(o -> {
                return o.getInt("oprno");
            }));
            if (dynamicObject.isPresent()) {
                proentryentity.set("processseqqty", dynamicObject.get().get("oprqty"));

            }

        }
    }

    /**
     * Repeats the ratio formulas of upperratioChange and floorratioChange for every operation.
     * Example: oprqty 50, upperratio 10, floorratio 5 gives upperqty 55 and floorqty 47.5, with
     * the ratio divided at scale 10.
     */
    private static void otherQtyChange(DynamicObject xmanuFtechObj) {
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            BigDecimal oprQty = opr.getBigDecimal("oprqty");
            BigDecimal upperRatio = opr.getBigDecimal("upperratio"); // 上限比率

            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP; a null upperratio or oprqty would throw
            // here, so both fields must hold values.
            BigDecimal divide = upperRatio.divide(new BigDecimal("100"), 10, 4);
            opr.set("upperqty", divide.add(BigDecimal.ONE).multiply(oprQty)); // 上限数量
            BigDecimal floorRatio = opr.getBigDecimal("floorratio");//下限比率
            BigDecimal divide1 = floorRatio.divide(new BigDecimal("100"), 10, 4);
            opr.set("floorqty", BigDecimal.ONE.subtract(divide1).multiply(oprQty));//下限数量
        }
    }

    /**
     * Derives each process sequence's plan window from its operations: the earliest
     * oprplanbegintime and the latest oprplanfinishtime among rows whose oprparent matches
     * processseq.
     */
    private static void oprplanfinishtimeChange(DynamicObject xmanuFtechObj) {

        DynamicObjectCollection proentryentitys = xmanuFtechObj.getDynamicObjectCollection("proentryentity");
        DynamicObjectCollection oprentryentitys = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (int i = 0; i < proentryentitys.size(); i++) {
            DynamicObject proentryentity = proentryentitys.get(i);
            Date beginDate = null;
            Date endDate = null;
            for (DynamicObject oprentryentity : oprentryentitys) {
                String oprparent = oprentryentity.getString("oprparent");
                // The null-safe commons-lang3 equals is used here, so a missing oprparent or
                // processseq simply does not match.
                if (org.apache.commons.lang3.StringUtils.equals(oprparent, proentryentity.getString("processseq"))) {
                    Date oprPlanBeginTime = oprentryentity.getDate("oprplanbegintime");
                    // Null operation times are ignored. If no matching operation has a time, the
                    // sequence keeps its existing value because of the null checks below.
                    if (oprPlanBeginTime != null && (beginDate == null || oprPlanBeginTime.before(beginDate))) {
                        beginDate = oprPlanBeginTime;
                    }
                    Date oprPlanFinishTime = oprentryentity.getDate("oprplanfinishtime");
                    if (oprPlanFinishTime != null && (endDate == null || oprPlanFinishTime.after(endDate))) {
                        endDate = oprPlanFinishTime;
                    }
                }
            }
            if (beginDate != null) {
                proentryentity.set("processplanbegintime", beginDate);
            }
            if (endDate != null) {
                proentryentity.set("processplanendtime", endDate);
            }

        }
    }

    // 当工序基本数量关联字段修改时,相关字段同步
    private static void operationQtyChange(DynamicObject xmanuFtechObj) {
        // Rescales operation quantities to the current base quantity: new quantity = newHeadQty ×
        // operationqty ÷ headqty. Example: new head 200, operationqty 10, headqty 100, unit
        // precision 2 gives oprqty and oprstandardqty 20.00.
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            BigDecimal oldEntryQty = opr.getBigDecimal("operationqty");//工序基本数量
            BigDecimal newHeadQty = getNewHeadQty(opr, xmanuFtechObj); //基量变更后的值
            BigDecimal oldHeadQty = opr.getBigDecimal("headqty");//基量变更前的值

            //工序标准数量/工序数量 需要同步设置
            BigDecimal newEntryQty = BigDecimal.ZERO;
            BigDecimal totalQty = opr.getBigDecimal("oprtotalsplitqty");//工序拆分后总数量
            BigDecimal splithaedqty = opr.getBigDecimal("oprtotalsplitbaseqty");//工序拆分后总基本数量
            // 换算为基量单位的数量
            splithaedqty = getMaterielUnitRateConvertQty(splithaedqty, opr, xmanuFtechObj);
            // Any zero among the three factors skips the row, which also avoids dividing by a zero
            // headqty.
            if (BigDecimal.ZERO.compareTo(newHeadQty) == 0
                    || BigDecimal.ZERO.compareTo(oldHeadQty) == 0
                    || BigDecimal.ZERO.compareTo(oldEntryQty) == 0) {
                continue;
            }
            if (opr.get("oprunit") != null) {
                DynamicObject unitObj = opr.getDynamicObject("oprunit");
                // 数量小数点截取规则
                int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
                // Scale and rounding come from the operation unit's precision and its precision
                // rule as translated by UnitPrecisionUtils.
                newEntryQty = (newHeadQty.multiply(oldEntryQty)).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
                // The split total is only recalculated when it is already positive. The converted
                // split base quantity is scaled by the same operationqty/headqty ratio; for
                // example, split base 300 gives 30.00 with the numbers above.
                if (BigDecimal.ZERO.compareTo(totalQty) < 0) {
                    totalQty = (splithaedqty.multiply(oldEntryQty)).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
                }
            } else {
                continue;
            }
            //同步设置
            opr.set("oprstandardqty", newEntryQty);
            opr.set("oprqty", newEntryQty);
            opr.set("oprtotalsplitqty", totalQty);
        }
    }


    // 当基量(headqty)修改时,相关字段同步
    private static void headQtyChange(DynamicObject xmanuFtechObj) {
        // Same rescaling as operationQtyChange. It returns immediately when the bill has no
        // mftentryseq, leaving every operation's quantities as they were.
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        if (xmanuFtechObj.get("mftentryseq") == null) {
            return;
        }
        for (DynamicObject opr : xOprEntryEntity) {
            //基量(headqty)
            BigDecimal oldHeadQty = opr.getBigDecimal("headqty");//修改前的值
            BigDecimal newHeadQty = getNewHeadQty(opr, xmanuFtechObj);//基量变更后的值
            BigDecimal oldEntryQty = opr.getBigDecimal("operationqty");//工序基本数量

            //工序标准数量/工序数量 需要同步设置
            BigDecimal newEntryQty = BigDecimal.ZERO;
            BigDecimal totalQty = opr.getBigDecimal("oprtotalsplitqty");//工序拆分后总数量
            BigDecimal splithaedqty = opr.getBigDecimal("oprtotalsplitbaseqty");//工序拆分后总基本数量
            // 换算为基量单位的数量
            splithaedqty = getMaterielUnitRateConvertQty(splithaedqty, opr, xmanuFtechObj);
            if (BigDecimal.ZERO.compareTo(newHeadQty) == 0
                    || BigDecimal.ZERO.compareTo(oldHeadQty) == 0
                    || BigDecimal.ZERO.compareTo(oldEntryQty) == 0) {
                continue;
            }
            if (opr.get("oprunit") != null) {
                DynamicObject unitObj = opr.getDynamicObject("oprunit");
                // 数量小数点截取规则
                int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
                // headqty on the row is read but never written here, so running this again with
                // the same bill data yields the same quantities.
                newEntryQty = (newHeadQty.multiply(oldEntryQty)).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
                if (BigDecimal.ZERO.compareTo(totalQty) < 0) {
                    totalQty = (splithaedqty.multiply(oldEntryQty)).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
                }
            } else {
                continue;
            }
            //同步设置
            opr.set("oprstandardqty", newEntryQty);
            opr.set("oprqty", newEntryQty);
            opr.set("oprtotalsplitqty", totalQty);
        }
    }

    // 取最新基量(headqty)
    private static BigDecimal getNewHeadQty(DynamicObject oprEntry, DynamicObject manftechBill) {
        // Chooses the bill quantity expressed in the operation's head unit. A head unit of 0 or
        // one matching none of the bill's units falls back to converting baseqty. Otherwise it
        // uses baseqty, qty or auxptyqty, whichever unit equals the head unit, checked in that
        // order.
        Long headUnitId = oprEntry.getLong("headunit_id");
        // Compares the unboxed long value, so an unset head unit id of 0 goes straight to
        // conversion.
        if (headUnitId == 0) {
            return getMaterielUnitRateConvertQty(manftechBill.getBigDecimal("baseqty"), oprEntry, manftechBill);
        }
        Long baseUnitId = manftechBill.getLong("baseunit_id");
        if (Long.compare(headUnitId, baseUnitId) == 0) {
            BigDecimal baseqty = manftechBill.getBigDecimal("baseqty");
            // BigDecimal.equals also compares scale, so a zero stored as 0.00 passes this test and
            // is returned. The callers then see a zero and skip the row.
            if (!BigDecimal.ZERO.equals(baseqty)) {
                return baseqty;
            }
        }
        Long unitId = manftechBill.getLong("unit_id");
        if (Long.compare(headUnitId, unitId) == 0) {
            BigDecimal qty = manftechBill.getBigDecimal("qty");
            if (!BigDecimal.ZERO.equals(qty)) {
                return qty;
            }
        }
        // Auxiliary unit is the last direct match tried before falling back to unit conversion.
        Long auxptyUnitId = manftechBill.getLong("auxptyunit_id");
        if (Long.compare(headUnitId, auxptyUnitId) == 0) {
            BigDecimal auxptyqty = manftechBill.getBigDecimal("auxptyqty");
            if (!BigDecimal.ZERO.equals(auxptyqty)) {
                return auxptyqty;
            }
        }
        // 上述都未取到值
        return getMaterielUnitRateConvertQty(manftechBill.getBigDecimal("baseqty"), oprEntry, manftechBill);
    }

    /**
     * Converts a quantity between the operation's head unit and the bill's base unit for the
     * bill's material via UnitConvertHelper.calculateNewQty. Missing unit or material objects are
     * passed on as null ids.
     */
    private static BigDecimal getMaterielUnitRateConvertQty(BigDecimal qty, DynamicObject oprEntry, DynamicObject manftechBill) {
        DynamicObject material = manftechBill.getDynamicObject("material");
        DynamicObject baseUnit = manftechBill.getDynamicObject("baseunit");
        DynamicObject headUnit = oprEntry.getDynamicObject("headunit");
        // Head unit is passed first and base unit second; getBaseQty calls the same helper with
        // the two in the opposite order.
        return UnitConvertHelper.calculateNewQty(
                qty, headUnit == null ? null : headUnit.getLong("id"), baseUnit == null ? null : baseUnit.getLong("id"), material == null ? null : material.getLong("id"), new StringBuilder());
    }

    /**
     * Sets floorqty = oprqty × (1 − floorratio/100) for every operation; writing floorratio back
     * stores the value it just read.
     */
    private static void floorratioChange(DynamicObject xmanuFtechObj) {
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            BigDecimal floorRatio = opr.getBigDecimal("floorratio");
            // Example: floorratio 5 becomes 0.0500000000 at scale 10 with half-up rounding, so an
            // oprqty of 40 gives floorqty 38.
            BigDecimal divide = floorRatio.divide(new BigDecimal("100"), 10, 4);
            BigDecimal value = opr.getBigDecimal("oprqty");
            // 下限比率
            opr.set("floorratio", floorRatio);
            // 下限数量 = 数量(公式1 - 下限比率 %)
            opr.set("floorqty", BigDecimal.ONE.subtract(divide).multiply(value));
        }
    }

    /**
     * Sets upperqty = oprqty × (1 + upperratio/100) for every operation; for example, upperratio
     * 20 and oprqty 40 give 48.
     */
    private static void upperratioChange(DynamicObject xmanuFtechObj) {
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            BigDecimal upperratio = opr.getBigDecimal("upperratio");
            // Division is done at scale 10, half-up, so non-terminating ratios such as 1/3 % do
            // not throw.
            BigDecimal divide = upperratio.divide(new BigDecimal("100"), 10, 4);
            BigDecimal value = opr.getBigDecimal("oprqty");
            // 上限比率
            opr.set("upperratio", upperratio);
            // 上限数量 = 数量(公式1+ 上限比率 %)
            opr.set("upperqty", (divide.add(BigDecimal.ONE)).multiply(value));
        }
    }

    /**
     * For operations whose machiningtype is the code "1002" and that have an operation org,
     * purchaseorg is set to the org returned by OrgHelper.getPurchaseOrg.
     */
    private static void machiningtypeChange(DynamicObject xmanuFtechObj) {
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            String machiningtype = opr.getString("machiningtype");
            // Other machining types leave purchaseorg as it is, so a value set by an earlier step
            // or the import stays.
            if ("1002".equals(machiningtype)) {
                if (opr.get("oprorg") != null) {
                    long id = OrgHelper.getPurchaseOrg(opr.getDynamicObject("oprorg").getLong("id"));
                    //采购组织
                    opr.set("purchaseorg", id);
                }
            }
        }
    }

    /**
     * Overwrites oprqty with oprstandardqty for every row, so any imported oprqty that differs
     * from the standard quantity is replaced.
     */
    private static void oprstandardqtyChange(DynamicObject xmanuFtechObj) {
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            BigDecimal oprstandardqty = opr.getBigDecimal("oprstandardqty");
            // 数量
            opr.set("oprqty", oprstandardqty);
        }
    }

    /**
     * Copies inspection type and machining type from each operation's control strategy, and a
     * missing strategy clears both. Because machiningtype is written here, machiningtypeChange in
     * the same chain sees the strategy's value.
     */
    private static void oprctrlstrategyChange(DynamicObject xmanuFtechObj) {
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            DynamicObject oprctrlstrategy = opr.getDynamicObject("oprctrlstrategy");
            if (oprctrlstrategy != null) {
                // Reloads only id, promode and checkmethod from cache, since the imported
                // reference may not carry those fields.
                oprctrlstrategy = BusinessDataServiceHelper.loadSingleFromCache(oprctrlstrategy.getPkValue(),
                        oprctrlstrategy.getDynamicObjectType().getName(),"id,promode,checkmethod");
                String promode = oprctrlstrategy.getString("promode");
                // 抽检方式
                opr.set("inspectiontype", oprctrlstrategy.get("checkmethod"));
                // 加工类型
                opr.set("machiningtype", promode);
                // 采购组织
                if ("1002".equals(promode)) {
                    // Same purchase-org rule as machiningtypeChange, applied directly when the
                    // strategy's promode is "1002".
                    if (opr.get("oprorg") != null) {
                        long id = OrgHelper.getPurchaseOrg(opr.getDynamicObject("oprorg").getLong("id"));
                        opr.set("purchaseorg", id);
                    }
                }
            } else {//工序控制策略为空时，制造信息设置为空
                // 抽检方式
                opr.set("inspectiontype", null);
                // 加工类型
                opr.set("machiningtype", null);
            }
        }
    }

    // 默认同步工序描述和是否协作
    private static void oproperationChange(DynamicObject xmanuFtechObj) {
        // Copies name into oprdescription and the collaborative flag from each row's operation
        // reference; rows without an operation reference are left unchanged.
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            DynamicObject oproperation = opr.getDynamicObject("oproperation");
            if (oproperation != null) {
                String name = oproperation.getString("name");
                Boolean collaborative = oproperation.getBoolean("collaborative");

                // 工序描述与是否协作
                opr.set("oprdescription", name);
                opr.set("collaborative", collaborative);
            }
        }
    }

    /**
     * 初始化一条新的工序信息时，设置一些默认值
     *
     * @param xManuFtechObj
     * @param xManuFtechOprEntryNewObj
     * @param xProentryentity
     */
    private static void initNewOprEntryEntity(DynamicObject xManuFtechObj,
                                              DynamicObject xManuFtechOprEntryNewObj,
                                              DynamicObject xProentryentity) {
        // 生产数量
        xManuFtechOprEntryNewObj.set("oprproductionqty", xManuFtechObj.get("qty"));
        // 计划开始时间
        xManuFtechOprEntryNewObj.set("oprplanbegintime", xManuFtechObj.get("planstarttime"));
        // Values are first taken from the bill passed in. If the first process sequence has an
        // upstream technique (promanftechid), the block below overwrites the same quantity and
        // time fields from it.
        xManuFtechOprEntryNewObj.set("oprplanfinishtime", xManuFtechObj.get("planfinishtime"));
        // 标准数量
        xManuFtechOprEntryNewObj.set("oprstandardqty", xManuFtechObj.get("baseqty"));
        // 数量
        xManuFtechOprEntryNewObj.set("oprqty", xManuFtechObj.get("baseqty"));
        // 上限后数量
        BigDecimal upperRatio = xManuFtechOprEntryNewObj.getBigDecimal("upperratio");
        // Dividing by 100 always terminates, so divide without a scale does not throw. Example:
        // ratio 10 and baseqty 50 give 0.1 and upperqty 55.0.
        BigDecimal divide = upperRatio.divide(new BigDecimal("100"));
        xManuFtechOprEntryNewObj.set("upperqty", (divide.add(BigDecimal.ONE)).multiply(xManuFtechObj.getBigDecimal("baseqty")));
        // 下限后数量
        BigDecimal floorRatio = xManuFtechOprEntryNewObj.getBigDecimal("floorratio");
        BigDecimal divide1 = floorRatio.divide(new BigDecimal("100"));
        xManuFtechOprEntryNewObj.set("floorqty", BigDecimal.ONE.subtract(divide1).multiply(xManuFtechObj.getBigDecimal("baseqty")));
        // Unit defaults from the bill need mftentryseq and baseunit present; the casts and
        // getDynamicObject("unit") calls assume both are filled when mftentryseq is set.
        if (xManuFtechObj.get("mftentryseq") != null) {
            // 基量单位
            xManuFtechOprEntryNewObj.set("headunit", ((DynamicObject) xManuFtechObj.get("baseunit")).getPkValue());
            // 重叠单位
            xManuFtechOprEntryNewObj.set("overlapunit", ((DynamicObject) xManuFtechObj.get("mftentryseq")).getDynamicObject("unit").getPkValue());
            // 工序基本单位
            xManuFtechOprEntryNewObj.set("oprunit", ((DynamicObject) xManuFtechObj.get("baseunit")).getPkValue());
            // 结算单位
            xManuFtechOprEntryNewObj.set("settlementunit", ((DynamicObject) xManuFtechObj.get("mftentryseq")).getDynamicObject("unit").getPkValue());
        }
        // The upstream technique from the first process sequence takes priority over the bill's
        // own quantity, plan times and limit quantities.
        DynamicObject manFtechId = (DynamicObject) xProentryentity.get("promanftechid");
        if (manFtechId != null) {
            // 生产数量
            xManuFtechOprEntryNewObj.set("oprproductionqty", manFtechId.get("qty"));
            // 计划开始时间
            xManuFtechOprEntryNewObj.set("oprplanbegintime", manFtechId.get("planstarttime"));
            xManuFtechOprEntryNewObj.set("oprplanfinishtime", manFtechId.get("planfinishtime"));
            // 标准数量
            xManuFtechOprEntryNewObj.set("oprstandardqty", manFtechId.getBigDecimal("baseqty"));
            // 数量
            xManuFtechOprEntryNewObj.set("oprqty", manFtechId.getBigDecimal("baseqty"));
            // 上限后数量
            BigDecimal xupperRatio = (BigDecimal)xManuFtechOprEntryNewObj.get("upperratio");
            BigDecimal xdivide = xupperRatio.divide(new BigDecimal("100"));
            xManuFtechOprEntryNewObj.set("upperqty", (xdivide.add(BigDecimal.ONE)).multiply(manFtechId.getBigDecimal("baseqty")));
            // 下限后数量
            BigDecimal xfloorRatio = (BigDecimal) xManuFtechOprEntryNewObj.get("floorratio");
            BigDecimal xdivide1 = xfloorRatio.divide(new BigDecimal("100"));
            xManuFtechOprEntryNewObj.set("floorqty", BigDecimal.ONE.subtract(xdivide1).multiply(manFtechId.getBigDecimal("baseqty")));
        }
        // 上游制造工艺
        xManuFtechOprEntryNewObj.set("oprmanftechid", manFtechId);

        // 生产订单工序行
        DynamicObject proOrderEntryId = (DynamicObject) xProentryentity.get("proorderentryid");
        // The order entry link is stored even when null. When it is present, its units replace the
        // bill-derived units set above.
        xManuFtechOprEntryNewObj.set("oprorderentryid", proOrderEntryId);
        // Head unit comes from the order entry's route unit when the route can be loaded and has
        // one, otherwise from the order entry's base unit. Operation, overlap and settlement units
        // always come from the order entry.
        if (proOrderEntryId != null) {
            // The route unit is reloaded from pdm_route because the reference on the order entry
            // may not carry the unit field.
            DynamicObject dynamicObject = proOrderEntryId.getDynamicObject("processroute");
            if (dynamicObject != null) {
                // 重新获取工艺路线主数据
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "pdm_route", "unit");
                // 基量单位
                xManuFtechOprEntryNewObj.set("headunit",
                        object != null && object.getDynamicObject("unit") != null ?
                                object.getDynamicObject("unit") : proOrderEntryId.getDynamicObject("baseunit"));
            } else {
                // 基量单位
                xManuFtechOprEntryNewObj.set("headunit", proOrderEntryId.getDynamicObject("baseunit"));
            }
            // 工序基本单位
            xManuFtechOprEntryNewObj.set("oprunit", proOrderEntryId.getDynamicObject("baseunit"));
            // 重叠单位
            xManuFtechOprEntryNewObj.set("overlapunit", proOrderEntryId.getDynamicObject("unit"));
            // 结算单位
            xManuFtechOprEntryNewObj.set("settlementunit", proOrderEntryId.getDynamicObject("unit"));
        }
    }

    /**
     * Keeps at most one storage point: the first row marked true stays true and all other rows are
     * set false. For example, rows 2 and 4 marked true leave only row 2 set.
     */
    private static void storagepointChange(DynamicObject xManuFtechObj) {
        DynamicObjectCollection xOprEntryEntity = xManuFtechObj
                .getDynamicObjectCollection("oprentryentity");
        for (int i = 0; i < xOprEntryEntity.size(); i++) {
            boolean storagePoint = xOprEntryEntity.get(i).getBoolean("storagepoint");
            if (!storagePoint) {
                continue;
            } else {
                // The inner loop clears every other row, including earlier ones, although those
                // were already false when the outer loop passed them.
                for (int j = 0; j < xOprEntryEntity.size(); j++) {
                    if (i != j) {
                        xOprEntryEntity.get(j).set("storagepoint", Boolean.valueOf(false));
                    }
                }
                break; // 最多只可能有一个为true
            }
        }
    }

    /**
     * Refreshes workshop, control strategy, machining type and activity rows for operations whose
     * work center differs from the one on the same origin operation. Operations with no work
     * center, or with the same one as before, are left unchanged.
     */
    private static void oprworkcenterChange(DynamicObject xmanuFtechObj, DynamicObject origin) {
        DynamicObjectCollection xOprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        DynamicObjectCollection originOprEntry = origin.getDynamicObjectCollection("oprentryentity");
        // Collectors.toMap throws IllegalStateException if two origin operation rows share an id.
        Map<Long, DynamicObject> oOprEntryOprIdXObj = originOprEntry.stream().collect(
                Collectors.toMap(x -> x.getLong("id"), r -> r));
        for (DynamicObject xOpr : xOprEntryEntity) {
            DynamicObject oprEntryId = xOpr.getDynamicObject("oprentryid");
            Long oprId = oprEntryId != null ? oprEntryId.getLong("id") : null;
            // 获取工序工作中心
            DynamicObject xWorkCenter = xOpr.getDynamicObject("oprworkcenter");
            //  获取工作中心ID，为空时取0
            long xWorkCenterId = xWorkCenter != null ? xWorkCenter.getLong("id") : 0L;
            long oWorkCenterId = 0L;
            // New operations, with no origin match, compare against 0, so any non-empty work
            // center on them triggers the refresh.
            if (oOprEntryOprIdXObj.containsKey(oprId)) {
                // 旧单据存在工序，比较新旧工序的工作中心是否一致
                DynamicObject oOpr = oOprEntryOprIdXObj.get(oprId);
                DynamicObject workCenter = oOpr.getDynamicObject("oprworkcenter");
                oWorkCenterId = workCenter != null ? workCenter.getLong("id") : 0L;
            }
            // 当传入工作中心不为空，且新工作中心ID跟旧的工作中心ID不同，才需要联动
            if (xWorkCenterId != 0 && xWorkCenterId != oWorkCenterId) {
                // 车间
                DynamicObject workShop = xWorkCenter.getDynamicObject("workshop");
                // Workshop and control strategy are copied from the work center even when they are
                // null, replacing the operation's previous values.
                xOpr.set("oprworkshop", workShop);
                // 工序控制策略
                DynamicObject processStrategy = xWorkCenter.getDynamicObject("processstrategy");
                xOpr.set("oprctrlstrategy", processStrategy);
                // 加工类型
                if (processStrategy != null) {
                    processStrategy = BusinessDataServiceHelper
                            .loadSingleFromCache(processStrategy.getPkValue(), "mpdm_proctrlstrategy");
                    xOpr.set("machiningtype", processStrategy.get("promode"));
                }
                // Existing activity rows are discarded before rebuilding from the work center's
                // activity table.
                xOpr.getDynamicObjectCollection("actsubentryentity").clear();
                QFilter[] qf = {new QFilter("id", "=", xWorkCenter.getPkValue())};
                // 查询工作中心资源
                DynamicObjectCollection reEntrys = QueryServiceHelper
                        .query("mpdm_workcentre", "id,entryresouce.resource resource", qf);
                // 查询工序活动信息
                DynamicObjectCollection acEntrys = QueryServiceHelper
                        .query("mpdm_workcentre",
                                "id,processactivetable.processnumber processnumber,processactivetable.processnumber.processstage processstage,processactivetable.processqty processqty,processactivetable.activeformula activeformula,processactivetable.reportformula reportformula,processactivetable.processunit processunit",
                                qf);

                // Creates one activity row per activity and resource pair. For example, 2
                // activities and 3 resources give 6 rows, and with no resources each activity gets
                // a single row without actresources.
                if (acEntrys.size() != 0) {
                    for (int x = 0; x < acEntrys.size(); x++) {
                        DynamicObject acEntry = acEntrys.get(x);
                        // Query rows with an activity number of 0 carry no activity and are
                        // skipped.
                        if (acEntry.getLong("processnumber") == 0) {
                            continue;
                        }
                        if (reEntrys.size() == 0) {
                            DynamicObject ac = xOpr.getDynamicObjectCollection("actsubentryentity")
                                    .addNew();
                            setActsubentryentity(acEntry, ac, xmanuFtechObj);
                        } else {
                            for (int y = 0; y < reEntrys.size(); y++) {
                                DynamicObject reEntry = reEntrys.get(y);
                                DynamicObject ac = xOpr.getDynamicObjectCollection("actsubentryentity")
                                        .addNew();
                                setActsubentryentity(acEntry, ac, xmanuFtechObj);
                                // 工序活动资源
                                ac.set("actresources", reEntry.getLong("resource"));
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Maps one work-center activity row onto an operation activity row, taking stage, activity,
     * quantity, unit and both formulas by id. Plan begin and finish times always come from the
     * bill header.
     */
    private static void setActsubentryentity(DynamicObject acEntry, DynamicObject xOrpActEntry, DynamicObject xBill) {
        // 工序阶段
        xOrpActEntry.set("processstage", acEntry.get("processstage"));
        // 工序生产活动
        xOrpActEntry.set("actactivity", acEntry.getLong("processnumber"));
        // 工序产量
        xOrpActEntry.set("actqty", acEntry.getBigDecimal("processqty"));
        // 工序产量单位
        xOrpActEntry.set("actunit", acEntry.getLong("processunit"));
        // 工序加工数量计算公式
        xOrpActEntry.set("actstandardformula", acEntry.getLong("activeformula"));
        // 工序报工数量计算公式
        xOrpActEntry.set("actstandardformula1", acEntry.getLong("reportformula"));
        // 计划开始日期
        xOrpActEntry.set("actplanbegintime", xBill.get("planstarttime"));
        // 计划完成日期
        xOrpActEntry.set("actplanfinishtime", xBill.get("planfinishtime"));
    }

    /**
     * 按最早开始/最晚完成时间同步计划开始/计划完工时间
     *
     * @param xmanuFtechObj
     */
    private static void oprearliestbegintimeChange(DynamicObject xmanuFtechObj) {
        // Non-null earliest begin and latest finish times overwrite the plan times, so
        // oprplanfinishtimeChange later aggregates from these synced values.
        DynamicObjectCollection oprEntryEntity = xmanuFtechObj.getDynamicObjectCollection("oprentryentity");
        oprEntryEntity.forEach(opr -> {
            Object oprearliestbegintime = opr.get("oprearliestbegintime");
            Object oprlatestfinishtime = opr.get("oprlatestfinishtime");
            if (oprearliestbegintime != null) {
                opr.set("oprplanbegintime", oprearliestbegintime);
            }
            if (oprlatestfinishtime != null) {
                opr.set("oprplanfinishtime", oprlatestfinishtime);
            }
        });
    }

    /**
     * Resolves accounting orgs for the header org and every operation org in one lookup. It sets
     * the header accountingorg, then lets ManuftechCreateBillUtil apply the same mapping to the
     * operation rows.
     */
    private static void reDealAccountOrg(DynamicObject manftechBill) {
        Set<Long> orgIds = new HashSet<>(16);
        if (manftechBill.getDynamicObject("org") != null) {
            orgIds.add(manftechBill.getDynamicObject("org").getLong("id"));
        }
        DynamicObjectCollection oprEntryEntity = manftechBill.getDynamicObjectCollection("oprentryentity");
        orgIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprorg") != null)
                .map(x -> x.getDynamicObject("oprorg").getLong("id")).collect(Collectors.toSet()));
        // Maps each manufacturing org id to its accounting org id; orgs that have none are absent
        // from the map.
        Map<Long, Object> data = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
        // Only ids are loaded; the resulting objects serve as references for the accountingorg
        // fields.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                new QFilter[]{new QFilter("id", "in", data.values())});
        if (manftechBill.getDynamicObject("org") != null) {
            // The header org's accounting org id is looked up first, and that id then selects the
            // loaded bos_org object.
            manftechBill.set("accountingorg", orgMap.get(data.get(manftechBill.getDynamicObject("org").getLong("id"))));
        }
        // The helper receives both the id mapping and the loaded objects so operation rows can be
        // filled without another query.
        ManuftechCreateBillUtil.setOprEntryAccountingOrgValue(manftechBill, data, orgMap);
    }

    /**
     * Sets each operation's purchase org from its operation org. When the row has an
     * opraccountingorg property, it also fills that field and the cross-accounting flag. Rows
     * without an operation org are left unchanged.
     */
    private static void dealOprOrg(DynamicObject manftechBill) {
        DynamicObjectCollection oprs = manftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : oprs) {
            Object oprOrg = opr.get("oprorg");
            if (oprOrg != null) {
                // 根据工序组织获取采购组织
                long id = OrgHelper.getPurchaseOrg(((DynamicObject) oprOrg).getLong("id"));
                opr.set("purchaseorg", id);

                // 存在工序核算组织字段时，设置核算组织
                if (opr.containsProperty("opraccountingorg")) {
                    // The header org is looked up alongside the operation org so both accounting
                    // orgs come from one call; this lookup runs once per operation row.
                    DynamicObject org = manftechBill.getDynamicObject("org");
                    HashSet<Long> orgIds = Sets.newHashSet();
                    if (org != null) {
                        orgIds.add(org.getLong("id"));
                    }
                    orgIds.add(((DynamicObject) oprOrg).getLong("id"));
                    // An operation org missing from the returned map yields null for
                    // opraccountingorg.
                    Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
                    Object oprAccountingOrg = accountingOrgIdByMftOrgId.get(((DynamicObject) oprOrg).getLong("id"));
                    // 工序核算组织
                    opr.set("opraccountingorg", oprAccountingOrg);
                    // 是否跨核算组织
                    if (org != null) {
                        // 设置主核算组织
                        Object accountingOrg = accountingOrgIdByMftOrgId.get(org.getLong("id"));
                        // The header accounting org is only filled when still empty, so the value
                        // set by reDealAccountOrg earlier in the chain is kept.
                        if (manftechBill.get("accountingorg") == null) {
                            manftechBill.set("accountingorg", accountingOrg);
                        }
                        // The flag is true when header and operation accounting orgs differ.
                        // Objects.equals treats two nulls as equal, which gives false.
                        opr.set("opriscrossesacctorg", !Objects.equals(accountingOrg, oprAccountingOrg));
                    }
                }
            }
        }
    }

    /**
     * 重新计算物料单位（折算率）换算后的数量
     * 常用属性名：oprentryentity.operationqty:工序基本数量　headqty:基量
     */
    private static void reCalculateQty(DynamicObject manftechBill) {
        // Rebuilds the report totals of every operation from its component quantities, then
        // converts each total to the base unit via getBaseQty. Each operation needs headunit and
        // oprunit, and the bill needs baseunit, because getManftechMap dereferences them.
        DynamicObjectCollection oprs = manftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : oprs) {

            // toBigDecimal turns null into zero, so missing quantities contribute nothing to the
            // sums.
            BigDecimal oprtotalinqty = toBigDecimal(opr.getBigDecimal("oprtotalinqty"));//总投入数量
            BigDecimal oprtotaloutqty = toBigDecimal(opr.getBigDecimal("oprtotaloutqty"));// 总产出数量
            BigDecimal oprtotalqualifiedqty = toBigDecimal(opr.getBigDecimal("oprtotalqualifiedqty"));//总合格品数量
            BigDecimal oprtotalreceiveqty = toBigDecimal(opr.getBigDecimal("oprtotalreceiveqty"));// 总领用数量
            BigDecimal oprtotalwasteqty = toBigDecimal(opr.getBigDecimal("oprtotalwasteqty"));// 总废品数量
            BigDecimal oprtotalmaterialqty = toBigDecimal(opr.getBigDecimal("oprtotalmaterialqty"));//总料头数量
            BigDecimal oprtotalreworkqty = toBigDecimal(opr.getBigDecimal("oprtotalreworkqty"));//总返工数量

            BigDecimal oprrepairedqty = toBigDecimal(opr.getBigDecimal("oprrepairedqty"));//已做修复标识数量
            BigDecimal pushreworkreportqty = toBigDecimal(opr.getBigDecimal("pushreworkreportqty"));//下推返工报工数量
            BigDecimal reworkreportqty = toBigDecimal(opr.getBigDecimal("reworkreportqty"));//返工报工数量

//            总下推报工量=总合格品数量+总领用数量+总废品数量+总料头数量+总返工数量+已做修复标识数量
            BigDecimal pushreportqty = oprtotalqualifiedqty.add(oprtotalreceiveqty).add(oprtotalwasteqty).add(oprtotalmaterialqty).add(oprtotalreworkqty)
                    .add(oprrepairedqty);
            // Push-report and total-report quantities use the same sum. Example: qualified 8,
            // receive 1, waste 1, others 0 give 10 for both, and junk = material 0 + waste 1 = 1.
            opr.set("pushreportqty", pushreportqty);//下推报工数量
//            总合格品数量+总领用数量+总废品数量+总料头数量+总返工数量+已做修复标识数量
            BigDecimal oprtotalreportqty = oprtotalqualifiedqty.add(oprtotalreceiveqty).add(oprtotalwasteqty).add(oprtotalmaterialqty).add(oprtotalreworkqty)
                    .add(oprrepairedqty);
            opr.set("oprtotalreportqty", oprtotalreportqty);//总报工数量
//            总废品+料头数量　＝   总废品数量+总料头数量
            BigDecimal oprtotaljunkqty = oprtotalmaterialqty.add(oprtotalwasteqty);
            opr.set("oprtotaljunkqty", oprtotaljunkqty);//总废品+料头数量


            // Unit and quantity inputs are gathered per operation because headqty, operationqty
            // and headunit vary by row.
            Map<String, Object> manftechMap = getManftechMap(manftechBill, opr);

            // 总投入数量
            BigDecimal oprtotalinbaseqty = getBaseQty(manftechMap, oprtotalinqty);
            opr.set("oprtotalinbaseqty", oprtotalinbaseqty);
            /* 总产出数量*/
            BigDecimal oprtotaloutbaseqty = getBaseQty(manftechMap, oprtotaloutqty);
            opr.set("oprtotaloutbaseqty", oprtotaloutbaseqty);
            /* 下推报工数量 */
            BigDecimal pushreportbaseqty = getBaseQty(manftechMap, pushreportqty);
            opr.set("pushreportbaseqty", pushreportbaseqty);
            /* 下推返工报工数量 */
            BigDecimal pushreworkreportbaseqty = getBaseQty(manftechMap, pushreworkreportqty);
            opr.set("pushreworkreportbaseqty", pushreworkreportbaseqty);
            /* 总报工数量 */
            BigDecimal oprtotalreportbaseqty = getBaseQty(manftechMap, oprtotalreportqty);
            opr.set("oprtotalreportbaseqty", oprtotalreportbaseqty);
            /* 返工报工数量 */
            BigDecimal reworkreportbaseqty = getBaseQty(manftechMap, reworkreportqty);
            opr.set("reworkreportbaseqty", reworkreportbaseqty);

//            总合格品数量
            BigDecimal oprtotalqualifiedbaseqty = getBaseQty(manftechMap, oprtotalqualifiedqty);
            opr.set("oprtotalqualifiedbaseqty", oprtotalqualifiedbaseqty);
//            总领用数量
            BigDecimal oprtotalreceivebaseqty = getBaseQty(manftechMap, oprtotalreceiveqty);
            opr.set("oprtotalreceivebaseqty", oprtotalreceivebaseqty);
//            总废品数量
            BigDecimal oprtotalwastebaseqty = getBaseQty(manftechMap, oprtotalwasteqty);
            opr.set("oprtotalwastebaseqty", oprtotalwastebaseqty);
//            总料头数量
            BigDecimal oprtotalmaterialbaseqty = getBaseQty(manftechMap, oprtotalmaterialqty);
            opr.set("oprtotalmaterialbaseqty", oprtotalmaterialbaseqty);
//            总废品+料头数量
            BigDecimal oprtotaljunkbaseqty = getBaseQty(manftechMap, oprtotaljunkqty);
            opr.set("oprtotaljunkbaseqty", oprtotaljunkbaseqty);
//            总返工数量
            BigDecimal oprtotalreworkbaseqty = getBaseQty(manftechMap, oprtotalreworkqty);
            opr.set("oprtotalreworkbaseqty", oprtotalreworkbaseqty);
        }
    }

    /**
     * 计算数量的标准值
     * 公式: 标准值 = 数量*基量/(物料单位换算率(基量,生产工单基本单位) * 工序基本数量)
     *
     * @param oprEntry 工序及单位信息
     * @param oprQty   数量
     * @return 标准值
     */
    private static BigDecimal getBaseQty(Map<String, Object> oprEntry, BigDecimal oprQty) {
        // A zero or null quantity returns zero without a conversion call, so rows with no reported
        // quantity never reach the division by operationqty.
        if (oprEntry == null || oprQty == null || BigDecimal.ZERO.compareTo(oprQty) == 0) {
            return BigDecimal.ZERO;
        }
        // operationqty must be non-zero here, since BigDecimal.divide throws ArithmeticException
        // on a zero divisor.
        BigDecimal operationQty = (BigDecimal) oprEntry.get("oprentryentity.operationqty");
        BigDecimal headQty = (BigDecimal) oprEntry.get("oprentryentity.headqty");
        // Example: quantity 30 and headqty 100 give 3000. With a 1:1 unit conversion and
        // operationqty 10, the result is 300 at the base unit's precision.
        headQty = oprQty.multiply(headQty);
        // The product is converted with base unit first and head unit second, the opposite
        // argument order to getMaterielUnitRateConvertQty.
        BigDecimal bigDecimal = UnitConvertHelper.calculateNewQty(headQty, (Long) oprEntry.get("baseunit")
                , (Long) oprEntry.get("oprentryentity.headunit"), (Long) oprEntry.get("material"), new StringBuilder());
        // Scale is the base unit's precision, and rounding follows its precision rule as mapped by
        // getPrecisionDeal.
        BigDecimal decimal = bigDecimal.divide(operationQty, (Integer) oprEntry.get("baseunit.precision")
                , getPrecisionDeal((String) oprEntry.get("baseunit.precisionaccount")));
        return decimal;
    }

    /**
     * 获取精度规则
     * 2-截断
     * 3-向上取整至下一个精度值
     * 其它-四舍五入
     *
     * @param precisionaccount 精度规则
     */
    private static int getPrecisionDeal(String precisionaccount) {
        // Maps the unit's precision rule code to a legacy BigDecimal rounding-mode int: "2" gives
        // 1 (ROUND_DOWN), "3" gives 0 (ROUND_UP), and "1" or anything else gives 4
        // (ROUND_HALF_UP).
        int deal = 4;
        // precisionaccount must not be null, as a switch on a null String throws
        // NullPointerException.
        switch (precisionaccount) {
            case "1":// 四舍五入至最大精度
                deal = 4; // ROUND_HALF_UP
                break;
            case "2":// 截断
                deal = 1; // ROUND_DOWN
                break;
            case "3":// 向上取整至下一个精度值
                deal = 0; // ROUND_UP
                break;
            default:// 四舍五入
                deal = 4; // ROUND_HALF_UP
                break;
        }
        return deal;
    }

    /**
     * Collects the unit ids, precision and quantities that getBaseQty needs into a map with dotted
     * keys. The bill's baseunit and the operation's headunit and oprunit must be set, otherwise
     * getDynamicObject(...) returns null and the chained call throws; a missing material is stored
     * as null.
     */
    private static Map<String, Object> getManftechMap(DynamicObject manTechicsInfo, DynamicObject techisInfo) {
        Map<String, Object> map = new HashMap<>(16);

        map.put("baseunit", manTechicsInfo.getDynamicObject("baseunit").getPkValue());
        map.put("baseunit.precision", manTechicsInfo.getDynamicObject("baseunit").getInt("precision"));
        map.put("baseunit.precisionaccount", manTechicsInfo.getDynamicObject("baseunit").getString("precisionaccount"));
        map.put("material", manTechicsInfo.getDynamicObject("material") == null ? null : manTechicsInfo.getDynamicObject("material").getPkValue());

        map.put("oprentryentity.operationqty", techisInfo.getBigDecimal("operationqty"));
        map.put("oprentryentity.headqty", techisInfo.getBigDecimal("headqty"));
        // The head unit is stored as its primary key, which getBaseQty casts to Long.
        map.put("oprentryentity.headunit", techisInfo.getDynamicObject("headunit").getPkValue());
        map.put("oprentryentity.oprunit.precision", techisInfo.getDynamicObject("oprunit").getInt("precision"));
        map.put("oprentryentity.oprunit.precisionaccount", techisInfo.getDynamicObject("oprunit").getString("precisionaccount"));
        return map;
    }

    /**
     * Converts a value to BigDecimal, returning zero for null or unparseable input. Numbers go
     * through their string form, so a Double keeps its printed digits rather than its exact binary
     * value.
     */
    private static BigDecimal toBigDecimal(Object obj) {
        if (obj == null)
            return BigDecimal.ZERO;
        if (obj instanceof BigDecimal)
            return (BigDecimal) obj;
        if (obj instanceof Integer)
            return new BigDecimal(((Integer) obj).toString());
        if (obj instanceof Long)
            return new BigDecimal(((Long) obj).toString());
        // Double.toString output, e.g. "0.1", is parsed as written.
        if (obj instanceof Double) {
            return new BigDecimal(obj.toString());
        }
        if (obj.toString() == null)
            return BigDecimal.ZERO;
        String str = obj.toString().trim();
        // Strings with an exponent such as "1.5E3" are handed to the BigDecimal parser, and any
        // parse failure becomes zero.
        if (str.toLowerCase().indexOf('e') > -1) {
            try {
                return new BigDecimal(str);
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }

        // Accepts an optional sign, digits, then at most one dot or digit and more digits. For
        // example "12.5" and "-3" parse, while ".5" or "1,000" become zero.
        if (str.matches("^[+-]?\\d+[\\.\\d]?\\d*+$"))
            return new BigDecimal(str);
        else {
            return BigDecimal.ZERO;
        }
    }


    /**
     * A string counts as null when blank after trimming; any other object only when it is null.
     */
    private static boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj == null || obj.toString().trim().length() == 0;
        } else {
            return obj == null;
        }
    }

}
