/*
 * Turns routing, standard-work, panel-definition and operation-card data into rows of a process
 * execution bill, and copies such rows from one execution bill to another. The load helpers read
 * work-order or standard-work entry rows by id, and the setter methods fill the new operation,
 * activity, resource, sequence and process-group rows from them. Operation setters copy the
 * quantity basis first and derive the planned, upper and lower quantities last. Activity rows run
 * their standard formula as they are built. After the rows exist, the bill-level passes set
 * sequence event info, process-group rows and accounting-org flags.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.MPDMCustFormulaFuntions;
import kd.bd.mpdm.common.utils.RegisterFuncUtil;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 生产制造工艺生成工艺执行单用的一些方法
 */
public class ManuftechCreateBillUtil
{
    /**
     * Shared by every method here; runFormula writes to it at info level before evaluating and at
     * warn level when evaluation fails.
     */
    private static final Log logger = LogFactory.getLog(ManuftechCreateBillUtil.class);

    // 查询数据
    public static Map<Object, DynamicObject> getOrderEntityMap(String entity, Set<Object> entryIds,
        Map<Object, DynamicObject> entrymap)
    {
        // The filter matches whole bills that hold at least one wanted tree-entry id, so each
        // loaded bill may also carry rows the caller did not ask for.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);

        // Only the listed tree-entry fields are loaded; setters later read planbegintime,
        // planendtime, baseqty, baseunit and material from these rows.
        DynamicObject[] load = BusinessDataServiceHelper.load(entity,
            "treeentryentity.id,treeentryentity.qty,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.material,treeentryentity.baseqty,"
                + "treeentryentity.baseunit,treeentryentity.processroute,treeentryentity.expendbomtime",
            new QFilter[] {qFilter});

        // Each loaded bill's tree entry is scanned, and only rows whose primary key is in entryIds
        // are kept. This drops the sibling rows that came back with the bill.
        for (DynamicObject order : load)
        {
            DynamicObjectCollection entry = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entryrow : entry)
            {
                // The map is keyed by row primary key, so a row id met twice overwrites its
                // earlier entry rather than adding a second one.
                if (entryIds.contains(entryrow.getPkValue()))
                {
                    entrymap.put(entryrow.getPkValue(), entryrow);
                }
            }
        }
        // Returns the caller's own map with new rows added; entries the caller put in before the
        // call are kept unless a loaded row has the same key.
        return entrymap;
    }

    // 获取标准作业的单据体数据
    public static Map<Object, DynamicObject> getSWSEntryEntityMap(Set<Long> entryIds)
    {
        // Unlike the work-order loaders, this one makes and returns a fresh map. An empty id set
        // therefore yields an empty map.
        Map<Object, DynamicObject> entryMap = new HashMap<>(16);

        // Only the work-group, profession, work-hours and work-hour-unit fields are loaded, which
        // are the fields setSWSOprEntryEntityValue reads from the row.
        DynamicObject[] load = BusinessDataServiceHelper.load("pom_mrosws",
            "billentry.id,billentry.progroup,billentry.professiona,billentry.workhours,billentry.enworkhourunit",
            new QFilter[] {new QFilter("billentry.id", "in", entryIds)});

        for (DynamicObject order : load)
        {
            DynamicObjectCollection entry = order.getDynamicObjectCollection("billentry");
            for (DynamicObject entryrow : entry)
            {
                // The pk must match an element of the Long id set for the row to be kept; other
                // rows of the same standard-work bill are skipped.
                if (entryIds.contains(entryrow.getPkValue()))
                {
                    entryMap.put(entryrow.getPkValue(), entryrow);
                }
            }
        }
        return entryMap;
    }

    // 查询数据
    public static Map<Object, DynamicObject> getMroOrderEntityMap(String entity, Set<Object> entryIds,
        Map<Object, DynamicObject> entrymap)
    {
        // Same filter and loop as getOrderEntityMap, but the field list differs. This is the
        // loader whose rows carry workhourunit, which setPaneldefOprEntryEntityValue reads.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", entryIds);

        // Adds the work card, project, page sequence, source bill type and entry sequence,
        // work-hour unit and multi-panel definition fields. It does not load expendbomtime.
        DynamicObject[] load = BusinessDataServiceHelper.load(entity,
            "treeentryentity.id,treeentryentity.qty,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.material,treeentryentity.baseqty,"
                + "treeentryentity.baseunit,treeentryentity.processroute,treeentryentity.workcard,treeentryentity.project,treeentryentity.pageseq,"
                + "treeentryentity.sourcebilltype,treeentryentity.sourceentryseq,treeentryentity.workhourunit,treeentryentity.mulpaneldef", // 多面板相关字段
            new QFilter[] {qFilter});

        for (DynamicObject order : load)
        {
            DynamicObjectCollection entry = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entryrow : entry)
            {
                if (entryIds.contains(entryrow.getPkValue()))
                {
                    entrymap.put(entryrow.getPkValue(), entryrow);
                }
            }
        }
        return entrymap;
    }

    // 将执行单工序数量，重新按比例计算
    public static void recalculateEntryQty(DynamicObject srcObj, DynamicObject orderEntryObj)
    {
        // Scales the operation quantity to the order. The new quantity is the converted order base
        // qty times operationqty divided by headqty, rounded to the operation unit's precision
        // with the rule given by its precisionaccount setting. headqty must be non-zero, or
        // BigDecimal.divide throws ArithmeticException.
        BigDecimal oldHeadQty = srcObj.getBigDecimal("headqty");
        BigDecimal oldEntryQty = srcObj.getBigDecimal("operationqty");
        BigDecimal newEntryQty = BigDecimal.ZERO;

        // 工单单据体的基本数量
        BigDecimal qty = orderEntryObj.getBigDecimal("baseqty");
        // oprunit, headunit, the order row's material (with masterid) and baseunit must all be
        // set. Each is dereferenced without a null check.
        DynamicObject unitObj = srcObj.getDynamicObject("oprunit");
        long material = orderEntryObj.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
        long baseUnitId = orderEntryObj.getDynamicObject("baseunit").getLong("id");
        long headUnitId = srcObj.getDynamicObject("headunit").getLong("id");

        // 查询出单据头单位和基本单位的换算结果
        qty = UnitConvertHelper.calculateNewQty(qty, headUnitId, baseUnitId, material, new StringBuilder());

        // 判断工序最小单位精度规则
        int deal = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
        // 单据头基本批量数量 * 工序数量 / 单据头数量
        newEntryQty = qty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), deal);

        // Example: converted qty 200, operationqty 3 and headqty 2 give 200 × 3 / 2 = 300, which
        // is written as both the standard and the planned quantity.
        srcObj.set("oprstandardqty", newEntryQty);
        srcObj.set("oprqty", newEntryQty);

        // 更新上限，下限
        BigDecimal divide = srcObj.getBigDecimal("upperratio").divide(new BigDecimal("100"), 10, 4);
        srcObj.set("upperqty", divide.add(BigDecimal.ONE).multiply(srcObj.getBigDecimal("oprqty")));
        // A floorratio of 5 gives 0.05, so floorqty = (1 − 0.05) × 300 = 285. The bounds are
        // computed from the oprqty just set, so they must follow it.
        BigDecimal decimal = srcObj.getBigDecimal("floorratio").divide(new BigDecimal("100"), 10, 4);
        srcObj.set("floorqty", BigDecimal.ONE.subtract(decimal).multiply(srcObj.getBigDecimal("oprqty")));
    }

    /**
     * 公式计算方法
     * 
     */
    public static boolean runFormula(DynamicObject actentry)
    {
        // Uses "sfc_manftech" as the formula variable name, matching the default entity in the
        // three-argument setActSubEntryEntityValue.
        return runFormula(actentry, "sfc_manftech");
    }

    /**
     * 公式计算方法
     * 
     * @param actentry 活动实体
     * @param entity 参数1
     */
    public static boolean runFormula(DynamicObject actentry, String entity)
    {
        // Returns true only when a formula was found and evaluated without an exception. The two
        // early returns leave actplantotalqty untouched.
        boolean success = false;
        DynamicObject actstandardformula = actentry.getDynamicObject("actstandardformula");
        if (actstandardformula == null)
        {
            return success;
        }

        // The formula row is reloaded from cache with only its formula field, since the reference
        // on the activity row may not carry the text.
        actstandardformula = BusinessDataServiceHelper.loadSingleFromCache(actstandardformula.getPkValue(),
            "mpdm_processformula", "formula");
        String formulaStr = actstandardformula.getString("formula");
        if (StringUtils.isBlank(formulaStr))
        {
            return success;
        }

        // 公式变量
        Map<String, Object> varValues = new HashMap<>();
        // The formula sees copies rather than the live rows. The activity row must have an
        // operation row as parent and a bill as that row's parent, or the clone calls fail.
        DynamicObjectCollection actentrys = new DynamicObjectCollection();
        // 拷贝执行单工序数据，给公式参数使用
        DynamicObject oprentry = (DynamicObject)OrmUtils.clone((DynamicObject)actentry.getParent(), false, true);
        // The operation clone's activity collection is replaced by a collection holding only this
        // activity's clone.
        actentrys.add((DynamicObject)OrmUtils.clone(actentry, false, true));
        oprentry.set("actsubentryentity", actentrys);
        // 拷贝执行单数据，给公式参数使用
        DynamicObject cloneSfcmanuftech =
            (DynamicObject)OrmUtils.clone((IDataEntityBase)((DynamicObject)actentry.getParent()).getParent(), false, true);
        // The bill clone's operation collection is cleared down to this single operation clone.
        // The formula thus sees a bill holding exactly one operation with one activity.
        DynamicObjectCollection dynamicObjectCollection = cloneSfcmanuftech.getDynamicObjectCollection("oprentryentity");
        dynamicObjectCollection.clear();
        dynamicObjectCollection.add(oprentry);
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("\u516c\u5f0f\u8ba1\u7b97\u65f6\u51fa\u73b0\u5f02\u5e38 - \u62a5\u9519:\u53c2\u65701 %s  \u53c2\u65702", entity, cloneSfcmanuftech));
        }
        // The bill clone is bound under the entity name, so formulas must refer to that name, for
        // example sfc_manftech, to reach its fields.
        varValues.put(entity, cloneSfcmanuftech);
        try
        {
            // 注册公式自定义函数
            RegisterFuncUtil.registerFunc(new MPDMCustFormulaFuntions());
            // Custom functions are registered before every evaluation, so formulas that call them
            // work on each call.
            Object result = FormulaEngine.runFormula(formulaStr, varValues);
            // A string result is trimmed and parsed with NumberUtils.toLong, which yields 0 when
            // the text is not a whole number; a value like "12.5" therefore becomes 0. Any other
            // result is stored as returned.
            if (result instanceof String)// 处理成数字类型
            {
                actentry.set("actplantotalqty", NumberUtils.toLong(result.toString().trim()));
            }
            else
            {
                actentry.set("actplantotalqty", result);
            }
            success = true;
        }
        catch (Exception exp)
        {
            // Logs the formula text and variables with the exception instead of rethrowing, so one
            // bad formula does not stop the caller's row building.
            logger.warn(
                String.format("\u516c\u5f0f\u8ba1\u7b97\u65f6\u51fa\u73b0\u5f02\u5e38 - \u53c2\u65701 %s  \u53c2\u65702 !----!%s ", formulaStr, varValues.toString()), exp);
            // On failure the planned total is reset to zero and the method returns false.
            actentry.set("actplantotalqty", BigDecimal.ZERO);
        }
        return success;
    }

    /**
     * 赋值执行工序单据体相关字段
     * 
     * @param entryObj 工艺执行路线Obj
     * @param orderEntryObj 工单Obj
     * @param newEntryObj 要赋值的Obj
     */
    public static void setProEntryEntityValue(DynamicObject entryObj, DynamicObject orderEntryObj,
        DynamicObject newEntryObj)
    {
        // A null route entry skips the sequence fields but still fills the quantity and plan times
        // from the order row.
        if (entryObj != null)
        {
            newEntryObj.set("processseq", entryObj.get("processseq"));
            newEntryObj.set("processseqname", entryObj.get("processseqname"));
            newEntryObj.set("processseqtype", entryObj.getString("processseqtype"));
            newEntryObj.set("processremark", entryObj.get("processseqremark"));
            newEntryObj.set("sourceseqid", entryObj.getPkValue());
            newEntryObj.set("processreference", entryObj.get("reference"));
            newEntryObj.set("processrelation", entryObj.get("relation"));
            newEntryObj.set("processoutput", entryObj.get("output"));
            newEntryObj.set("processinput", entryObj.get("input"));
        }
        // A missing order base quantity becomes zero rather than null, so processseqqty always
        // holds a number.
        newEntryObj.set("processseqqty",
            orderEntryObj.get("baseqty") == null ? BigDecimal.ZERO : orderEntryObj.getBigDecimal("baseqty"));
        newEntryObj.set("processplanbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("processplanendtime", orderEntryObj.get("planendtime"));
    }

    /**
     * Copies sequence-row fields between two execution-bill sequence rows with matching field
     * names. Nothing is copied when the source is null.
     */
    public static void setProEntryEntityValue(DynamicObject xManuFetchentry, DynamicObject manuFetchEntry)
    {

        // The target row is left as it is when there is no source row.
        if (xManuFetchentry != null)
        {
            manuFetchEntry.set("processseq", xManuFetchentry.get("processseq"));
            manuFetchEntry.set("processseqqty", xManuFetchentry.get("processseqqty"));
            manuFetchEntry.set("processseqname", xManuFetchentry.get("processseqname"));
            manuFetchEntry.set("processseqtype", xManuFetchentry.getString("processseqtype"));
            manuFetchEntry.set("processremark", xManuFetchentry.get("processremark"));
            manuFetchEntry.set("processrelation", xManuFetchentry.get("processrelation"));
            manuFetchEntry.set("processoutput", xManuFetchentry.get("processoutput"));
            manuFetchEntry.set("processinput", xManuFetchentry.get("processinput"));
            manuFetchEntry.set("processreference", xManuFetchentry.get("processreference"));
            manuFetchEntry.set("processoutputdesc", xManuFetchentry.get("processoutputdesc"));
            manuFetchEntry.set("processinputdesc", xManuFetchentry.get("processinputdesc"));
            manuFetchEntry.set("processplanbegintime", xManuFetchentry.get("processplanbegintime"));
            manuFetchEntry.set("processplanendtime", xManuFetchentry.get("processplanendtime"));
            manuFetchEntry.set("processplanouttime", xManuFetchentry.get("processplanouttime"));
            manuFetchEntry.set("processplanintime", xManuFetchentry.get("processplanintime"));
        }

    }

    /**
     * For each sequence row, finds the operation rows whose oprparent equals the sequence row's
     * value in the field named by filed. The first of those operations (lowest oprno) gives the
     * sequence quantity, and, except for type "A", the event operations give descriptions and
     * dates.
     */
    public static void setPorValue(DynamicObject dataEntity, String filed)
    {
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("proentryentity");
        for (DynamicObject object : dynamicObjectCollection)
        {
            DynamicObjectCollection processEntry = dataEntity.getDynamicObjectCollection("oprentryentity");
            // The operation collection is re-read for every sequence row. Only operations parented
            // to this sequence take part in the lookups below.
            List<DynamicObject> collect = processEntry.stream()
                .filter(row -> object.getString(filed).equals(row.get("oprparent"))).collect(Collectors.toList());
            // Picks the operation with the smallest oprno as an integer. Example: oprno 10, 20 and
            // 30 give 10, whose oprqty becomes processseqqty. With no matching operations the
            // quantity is left unchanged.
            Optional<DynamicObject> dynamicObject =
                collect.stream().min(Comparator.comparing(row -> row.getInt("oprno")));
            if (dynamicObject.isPresent())
            {
                object.set("processseqqty", dynamicObject.get().get("oprqty"));
            }
            // 序列类型为A时不设置重要事件信息
            if ("A".equals(object.getString("processseqtype")))
            {
                // Type "A" sequences keep only the quantity; their event descriptions and dates
                // are not touched.
                continue;
            }
            else
            {
                // 赋值: 重要事件投产,重要事件完工
                List<DynamicObject> oprparent = collect.stream()
                    .filter(row -> object.getString("processoutput").equals(row.getString("oprno"))).collect(Collectors.toList());

                // When no operation's oprno equals processoutput, the loop moves on. The input
                // event is then not set either, even if it would match.
                if (CollectionUtils.isEmpty(oprparent))
                {
                    continue;
                }

                // Only the first operation with that number is used; the output event takes its
                // description and planned finish time.
                DynamicObject outPut = oprparent.get(0);

                // 事件发生操作
                object.set("processoutputdesc", outPut.get("oprdescription"));
                // 事件计划日期
                object.set("processplanouttime", outPut.get("oprplanfinishtime"));

                // 赋值: 重要事件开始
                List<DynamicObject> collect1 = collect.stream()
                    .filter(row -> object.getString("processinput").equals(row.getString("oprno"))).collect(Collectors.toList());

                // A missing input operation leaves only the input description and date unset; the
                // output values set above stay.
                if (CollectionUtils.isEmpty(collect1))
                {
                    continue;
                }
                // The input event takes the matching operation's description and planned begin
                // time, not its finish time.
                DynamicObject inPut = collect1.get(0);

                // 事件发生操作
                object.set("processinputdesc", inPut.get("oprdescription"));
                // 事件计划日期
                object.set("processplanintime", inPut.get("oprplanbegintime"));
            }
        }
    }

    /**
     * 赋值执行工序单据体相关字段
     * 
     * @param entryObj
     * @param orderEntryObj
     * @param newEntryObj
     */
    public static void setOprEntryEntityValue(DynamicObject entryObj, DynamicObject orderEntryObj,
        DynamicObject newEntryObj)
    {
        // The parent link comes from the route row, so setPorValue can later match this operation
        // to its sequence through oprparent.
        newEntryObj.set("oprparent", entryObj.getString("parent"));
        // Must run before recalculateEntryQty at the end, because it copies headqty, headunit,
        // operationqty and oprunit, which that calculation reads.
        setOprEntryValue(entryObj, orderEntryObj, newEntryObj);
        // 委外类型
        if ("1002".equals(entryObj.getString("machiningtype")))
        {
            // The purchase org is copied only for machining type "1002". The purchase group,
            // person, purchaser, supplier, currency, tax and price below are copied for every
            // type.
            newEntryObj.set("purchaseorg", entryObj.getDynamicObject("purchaseorg"));
        }
        newEntryObj.set("purchasegroup", entryObj.getDynamicObject("purchasegroup"));
        newEntryObj.set("purchaseperson", entryObj.getDynamicObject("purchaseperson"));
        newEntryObj.set("purchaser", entryObj.getDynamicObject("purchaser"));
        newEntryObj.set("supplier", entryObj.getDynamicObject("supplier"));
        newEntryObj.set("currencyfield", entryObj.getDynamicObject("currencyfield"));
        newEntryObj.set("taxrate", entryObj.getDynamicObject("taxrate"));
        newEntryObj.set("taxprice", entryObj.getString("taxprice"));
        newEntryObj.set("price", entryObj.getString("price"));
        // 采购单位换算率 - 基本单位
        newEntryObj.set("settlementunit", entryObj.getDynamicObject("settlementunit"));
        newEntryObj.set("settlementcoefficient", entryObj.getString("settlementcoefficient"));
        newEntryObj.set("entrymaterial", entryObj.getDynamicObject("entrymaterial"));
        // 计划开始及结束时间 最早 最晚
        newEntryObj.set("oprearliestbegintime", orderEntryObj.get("planbegintime"));
        // The earliest and latest begin times both take the order's planned begin, and both finish
        // times take its planned end, so each window starts with zero width.
        newEntryObj.set("oprlatestbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("oprearliestfinishtime", orderEntryObj.get("planendtime"));
        newEntryObj.set("oprlatestfinishtime", orderEntryObj.get("planendtime"));
        // 生产组织
        newEntryObj.set("oprorg", entryObj.getDynamicObject("productionorg"));
        // 工序来源:系统生成
        newEntryObj.set("oprsourcetype", "A");
        // 是否可拆分
        newEntryObj.set("oprissplit", entryObj.getBoolean("issplit"));
        // 建议拆批数
        newEntryObj.set("oprsuggestsplitqty", entryObj.getBigDecimal("splitqty"));
        // 转移批量最小作业时间
        newEntryObj.set("oprminworktime", entryObj.getBigDecimal("minworktime"));
        // 时间单位
        newEntryObj.set("oprtimeunit", entryObj.getString("timeunit"));
        // 工序是否可重叠
        newEntryObj.set("oprisprocessoverlap", entryObj.getBoolean("isprocessoverlap"));
        // 最小重叠时长
        newEntryObj.set("oprminoverlaptime", entryObj.getBigDecimal("minoverlaptime"));
        // 重叠时长单位
        newEntryObj.set("oproverlaptimeunit", entryObj.getString("overlaptimeunit"));
        // 重叠量
        newEntryObj.set("oproverlapqty", entryObj.getBigDecimal("overlapqty"));
        // 重叠量单位
        newEntryObj.set("overlapunit", entryObj.getDynamicObject("overlapunit"));
        // 数量单位
        newEntryObj.set("operationunit", entryObj.getDynamicObject("operationunit"));
        // 存放点
        newEntryObj.set("storagepoint", entryObj.get("storagepoint"));

        // 赋值一些和执行单相关的信息
        DynamicObject parent = (DynamicObject)newEntryObj.getParent();
        // The first-inspection and backflush values are set only when the new row already sits in
        // a bill of type sfc_manftech. A detached row, or a row in another bill type, skips them.
        if (parent != null)
        {
            if ("sfc_manftech".equals(parent.getDataEntityType().getName()))
            {
                // 首检
                newEntryObj.set("firstinspection", entryObj.get("firstcheck"));
                // A true firstcheck also sets first-inspection control to "A"; a false value
                // leaves that field as it was.
                if ((Boolean)entryObj.get("firstcheck"))
                {
                    newEntryObj.set("firstinspectioncontrol", "A");
                }
                // 开始倒冲
                DynamicObject oprctrlstrategy = entryObj.getDynamicObject("oprctrlstrategy");
                // Start backflush is copied only when the route row has a control strategy.
                if (oprctrlstrategy != null)
                {
                    newEntryObj.set("beginworkbf", oprctrlstrategy.get("startbackflush"));
                }
            }
        }
        // 检验类型
        newEntryObj.set("inspectiontype", entryObj.get("checktype"));
        // 协作
        newEntryObj.set("collaborative", entryObj.get("collaborative"));
        // 里程碑
        newEntryObj.set("ismilestoneprocess", entryObj.get("ismilestoneprocess"));
        // 工作站
        newEntryObj.set("workstation", entryObj.get("workstation"));
        // Runs last so the planned, standard, upper and lower quantities use the quantity basis
        // and units copied above and the order row's base quantity.
        recalculateEntryQty(newEntryObj, orderEntryObj);
    }

    /**
     * 赋值执行工序单据体相关字段
     * 
     * @param processRouteEntryObj
     * @param pdmRouteEntry
     * @param newEntryObj
     */
    public static void setRestructureOprEntryEntityValue(DynamicObject processRouteEntryObj,
        DynamicObject pdmRouteEntry, DynamicObject newEntryObj)
    {
        // Marks the row with source type "B" and fills only the "to"-prefixed target fields. The
        // normal opr* fields are not touched.
        newEntryObj.set("tosourcetype", "B");
        // 工艺路线生成
        if (null != processRouteEntryObj)
        {
            // 变更选项
            String tochangetype = "";
            // The change type is cleared to an empty string whenever a route row is given.
            newEntryObj.set("tochangetype", tochangetype);
            // The target operation number, parent, operation, description, org, workshop, work
            // center, control strategy, machining type, inspection type, unit and storage point
            // all come from the route row.
            newEntryObj.set("tooprno", processRouteEntryObj.getString("operationno"));
            newEntryObj.set("tooprparent", processRouteEntryObj.getString("parent"));
            newEntryObj.set("tooproperation", processRouteEntryObj.getDynamicObject("operation"));
            newEntryObj.set("tooprdescription", processRouteEntryObj.getString("operationdesc"));
            newEntryObj.set("tooprorg", processRouteEntryObj.getDynamicObject("productionorg"));
            newEntryObj.set("tooprworkshop", processRouteEntryObj.getDynamicObject("productionworkshop"));
            newEntryObj.set("tooprworkcenter", processRouteEntryObj.getDynamicObject("workcenter"));
            newEntryObj.set("tooprctrlstrategy", processRouteEntryObj.getDynamicObject("oprctrlstrategy"));
            newEntryObj.set("tomachiningtype", processRouteEntryObj.getString("machiningtype"));
            newEntryObj.set("toinspectiontype", processRouteEntryObj.get("checktype"));
            newEntryObj.set("tooprunit", processRouteEntryObj.getDynamicObject("operationunit"));
            newEntryObj.set("tostoragepoint", processRouteEntryObj.get("storagepoint"));
        }

        // 工艺路线及工序关联
        if (null != pdmRouteEntry)
        {
            // The sequence type and name come from the route-sequence row, independently of
            // whether a route row was given.
            newEntryObj.set("toprocessseqtype", pdmRouteEntry.get("processseqtype"));
            newEntryObj.set("toprocessseqname", pdmRouteEntry.get("processseqname"));
        }
    }

    /**
     * 赋值执行工序单据体相关字段：多面板工单
     * 
     * @param technicsObj 工艺单据头
     * @param oprInfo 面板工序信息
     * @param orderEntryObj 面板单据体
     * @param newEntryObj 执行工序
     */
    public static void setPaneldefOprEntryEntityValue(DynamicObject technicsObj, Map<String, Object> oprInfo,
        DynamicObject orderEntryObj, DynamicObject newEntryObj)
    {
        // 填充执行单数据
        newEntryObj.set("oprparent", "1");
        // Builds a single operation under parent "1" with status "A", taking group, profession and
        // work hours from the oprInfo map keys progroup, major and workhours.
        newEntryObj.set("oprstatus", "A");
        newEntryObj.set("oprproductionqty", technicsObj.getBigDecimal("qty")); // 显示工单数量
        newEntryObj.set("oprorg", technicsObj.getDynamicObject("org")); // 生产组织
        newEntryObj.set("oprprocessgroup", oprInfo.get("progroup")); // 面板工序组
        newEntryObj.set("oprprofessiona", oprInfo.get("major")); // 面板专业
        newEntryObj.set("oprworkhourunit", orderEntryObj.get("workhourunit")); // 工时单位，默认取自工单分录的工时单位
        newEntryObj.set("oprworkhours", oprInfo.get("workhours")); // 标准工时
        newEntryObj.set("oprsourcetype", "C"); // 来源类型：面板定义产生

        newEntryObj.set("oprplanbegintime", orderEntryObj.get("planbegintime")); // 计划开始时间
        newEntryObj.set("oprplanfinishtime", orderEntryObj.get("planendtime")); // 计划完成时间

        // 默认有效数值的字段内容。
        newEntryObj.set("upperratio", BigDecimal.ZERO); // 上限百分比
        newEntryObj.set("floorratio", BigDecimal.ZERO); // 下限百分比
        // With batch, head and operation quantities all 1 and both ratios 0, the quantity basis is
        // neutral: any later scaling leaves a quantity unchanged.
        newEntryObj.set("basebatchqty", BigDecimal.ONE); // 基本批量
        newEntryObj.set("headqty", BigDecimal.ONE); // 基本对应数量
        newEntryObj.set("operationqty", BigDecimal.ONE); // 当前数量
        newEntryObj.set("oprunit", orderEntryObj.get("workhourunit")); // 数量单位默认取【工时单位】
        newEntryObj.set("headunit", orderEntryObj.get("workhourunit")); // 基本单位默认【工时单位】
        // The bounds copy whatever oprqty the new row already holds, because this method does not
        // set oprqty. With zero ratios the upper and lower bounds equal it.
        newEntryObj.set("upperqty", newEntryObj.getBigDecimal("oprqty")); // 上限数量默认【数量】
        newEntryObj.set("floorqty", newEntryObj.getBigDecimal("oprqty")); // 下限数量默认【数量】
    }

    /**
     * 赋值执行工序单据体相关字段：标准作业
     * 
     * @param technicsObj
     * @param entryObj
     * @param orderEntryObj
     * @param newEntryObj
     */
    public static void setSWSOprEntryEntityValue(DynamicObject technicsObj, DynamicObject entryObj,
        DynamicObject orderEntryObj, DynamicObject newEntryObj)
    {
        // 填充执行单数据
        newEntryObj.set("seq", 1);
        // Standard work always yields one operation: sequence 1, parent "1", number "10".
        newEntryObj.set("oprparent", "1");
        newEntryObj.set("oprno", "10");
        newEntryObj.set("oprstatus", "A");
        // Keeps the standard-work entry id so the execution operation can be traced back to its
        // source row.
        newEntryObj.set("oprswsentryid", entryObj.getPkValue());
        newEntryObj.set("oprproductionqty", technicsObj.getBigDecimal("qty")); // 显示工单数量
        newEntryObj.set("oprorg", technicsObj.getDynamicObject("org")); // 生产组织
        newEntryObj.set("oprprocessgroup", entryObj.getDynamicObject("progroup")); // 工序组
        newEntryObj.set("oprprofessiona", entryObj.getDynamicObject("professiona")); // 专业
        newEntryObj.set("oprworkhourunit", entryObj.get("enworkhourunit")); // 工时单位，取自标准作业分录
        newEntryObj.set("oprworkhours", entryObj.get("workhours")); // 标准工时
        newEntryObj.set("oprcustomhours", entryObj.get("workhours")); // 自定义工时
        newEntryObj.set("oprsourcetype", "C"); // 来源类型

        newEntryObj.set("oprplanbegintime", orderEntryObj.get("planbegintime")); // 计划开始时间
        newEntryObj.set("oprplanfinishtime", orderEntryObj.get("planendtime")); // 计划完成时间

        // 默认有效数值的字段内容。
        newEntryObj.set("upperratio", BigDecimal.ZERO); // 上限百分比
        newEntryObj.set("floorratio", BigDecimal.ZERO); // 下限百分比
        newEntryObj.set("basebatchqty", BigDecimal.ONE); // 基本批量
        newEntryObj.set("headqty", BigDecimal.ONE); // 基本对应数量
        newEntryObj.set("operationqty", BigDecimal.ONE); // 当前数量
        newEntryObj.set("oprunit", entryObj.get("enworkhourunit")); // 数量单位默认取【工时单位】
        newEntryObj.set("headunit", entryObj.get("enworkhourunit")); // 基本单位默认【工时单位】
        // As in the panel case, the bounds come from the row's existing oprqty; with both ratios
        // set to 0 they equal it.
        newEntryObj.set("upperqty", newEntryObj.getBigDecimal("oprqty")); // 上限数量默认【数量】
        newEntryObj.set("floorqty", newEntryObj.getBigDecimal("oprqty")); // 下限数量默认【数量】
    }

    /**
     * 赋值执行工序单据体相关字段:工序卡
     * 
     * @param orderTechnicsObj 工艺路线单据头
     * @param entryObj 工序卡
     * @param orderEntryObj 工单分录
     * @param newEntryObj 执行工序
     */
    public static void setCardOprEntryEntityValue(DynamicObject orderTechnicsObj, DynamicObject entryObj,
        DynamicObject orderEntryObj, DynamicObject newEntryObj)
    {
        // Card operations are all grouped under parent "1" instead of a route parent.
        newEntryObj.set("oprparent", "1");
        // The shared copy runs first; the org set next then replaces nothing it wrote, because the
        // shared copy does not write oprorg.
        setOprEntryValue(entryObj, orderEntryObj, newEntryObj);
        // The org comes from the routing header, not from the card row.
        newEntryObj.set("oprorg", orderTechnicsObj.getDynamicObject("org")); // 生产组织
        newEntryObj.set("oprprocessgroup", entryObj.getDynamicObject("processgroup")); // 工序组
        newEntryObj.set("oprprofessiona", entryObj.getDynamicObject("professiona")); // 专业
        newEntryObj.set("oprworkhours", entryObj.get("standardhours")); // 标准工时
        newEntryObj.set("oprcustomhours", entryObj.get("customhours")); // 自定义工时
        newEntryObj.set("oprsourcetype", "C"); // 来源类型

        newEntryObj.set("oprremark", entryObj.getString("remark")); // 备注
        newEntryObj.set("oprpageseq", entryObj.getString("pageseq1")); // 面板号

        // Uses the card's own ratios against the new row's current oprqty, which this method does
        // not set. A 20% upper ratio gives upperqty = 1.2 × oprqty.
        BigDecimal divide = entryObj.getBigDecimal("upperratio").divide(new BigDecimal("100"), 10, 4);
        newEntryObj.set("upperqty", divide.add(BigDecimal.ONE).multiply(newEntryObj.getBigDecimal("oprqty"))); // 上限数量
        BigDecimal decimal = entryObj.getBigDecimal("floorratio").divide(new BigDecimal("100"), 10, 4);
        newEntryObj.set("floorqty", BigDecimal.ONE.subtract(decimal).multiply(newEntryObj.getBigDecimal("oprqty"))); // 下限数量
    }

    // 同种业务 ,相同值进行赋值
    private static void setOprEntryValue(DynamicObject entryObj, DynamicObject orderEntryObj,
        DynamicObject newEntryObj)
    {
        // Common copy for route and card rows. It sets status "A", a zero split total, the
        // source-entry id and the order's plan times, together with the ratio and quantity-basis
        // fields that recalculateEntryQty needs.
        newEntryObj.set("oprno", entryObj.getString("operationno"));
        newEntryObj.set("oprworkcenter", entryObj.getDynamicObject("workcenter"));
        newEntryObj.set("oprworkshop", entryObj.getDynamicObject("productionworkshop"));
        newEntryObj.set("oproperation", entryObj.getDynamicObject("operation"));
        newEntryObj.set("oprdescription", entryObj.getString("operationdesc"));
        newEntryObj.set("oprctrlstrategy", entryObj.getDynamicObject("oprctrlstrategy"));
        newEntryObj.set("machiningtype", entryObj.getString("machiningtype"));
        newEntryObj.set("oprunit", entryObj.getDynamicObject("operationunit"));
        // Every new operation starts in status "A" with no quantity split off yet.
        newEntryObj.set("oprstatus", "A");
        newEntryObj.set("oprtotalsplitqty", BigDecimal.ZERO);
        newEntryObj.set("oprsourceentryid", entryObj.getPkValue());
        newEntryObj.set("oprplanbegintime", orderEntryObj.get("planbegintime"));
        newEntryObj.set("oprplanfinishtime", orderEntryObj.get("planendtime"));

        // 上下限(数量相关)
        newEntryObj.set("upperratio", entryObj.getBigDecimal("upperratio"));
        newEntryObj.set("floorratio", entryObj.getBigDecimal("floorratio"));
        // headqty, headunit, operationqty and basebatchqty form the quantity basis for later
        // scaling. A zero headqty would make recalculateEntryQty fail.
        newEntryObj.set("headqty", entryObj.getBigDecimal("headqty"));
        newEntryObj.set("headunit", entryObj.getDynamicObject("headunit"));
        newEntryObj.set("operationqty", entryObj.getBigDecimal("operationqty"));
        newEntryObj.set("basebatchqty", entryObj.getBigDecimal("basebatchqty"));
    }

    /**
     * Copies one execution operation row to another, including the already-computed quantities,
     * bounds, time windows, outsourcing data and accounting org. No quantities are recomputed, so
     * the target keeps the source's numbers exactly.
     */
    public static void setOprEntryValue(DynamicObject xManuFetchentry, DynamicObject manuFetchEntry)
    {
        // 相同值的填充
        manuFetchEntry.set("oprparent", xManuFetchentry.getString("oprparent"));
        // Field names match on both sides because both rows are execution operation rows.
        manuFetchEntry.set("oprno", xManuFetchentry.getString("oprno"));
        manuFetchEntry.set("oprorg", xManuFetchentry.getDynamicObject("oprorg"));
        manuFetchEntry.set("oprworkcenter", xManuFetchentry.getDynamicObject("oprworkcenter"));
        manuFetchEntry.set("oprworkshop", xManuFetchentry.getDynamicObject("oprworkshop"));
        manuFetchEntry.set("oproperation", xManuFetchentry.getDynamicObject("oproperation"));
        manuFetchEntry.set("oprdescription", xManuFetchentry.getString("oprdescription"));
        manuFetchEntry.set("oprctrlstrategy", xManuFetchentry.getDynamicObject("oprctrlstrategy"));
        manuFetchEntry.set("machiningtype", xManuFetchentry.getString("machiningtype"));
        manuFetchEntry.set("inspectiontype", xManuFetchentry.getString("inspectiontype"));
        manuFetchEntry.set("oprunit", xManuFetchentry.getDynamicObject("oprunit"));
        manuFetchEntry.set("oprplanbegintime", xManuFetchentry.get("oprplanbegintime"));
        manuFetchEntry.set("oprplanfinishtime", xManuFetchentry.get("oprplanfinishtime"));
        manuFetchEntry.set("oprstatus", xManuFetchentry.getString("oprstatus"));
        manuFetchEntry.set("oprsourcetype", xManuFetchentry.getString("oprsourcetype"));
        // 上下限多个字段
        manuFetchEntry.set("upperratio", xManuFetchentry.getBigDecimal("upperratio"));
        manuFetchEntry.set("floorratio", xManuFetchentry.getBigDecimal("floorratio"));
        manuFetchEntry.set("upperqty", xManuFetchentry.getBigDecimal("upperqty"));
        manuFetchEntry.set("floorqty", xManuFetchentry.getBigDecimal("floorqty"));
        manuFetchEntry.set("oprstandardqty", xManuFetchentry.getBigDecimal("oprstandardqty"));
        manuFetchEntry.set("oprqty", xManuFetchentry.getBigDecimal("oprqty"));
        manuFetchEntry.set("storagepoint", xManuFetchentry.get("storagepoint"));
        // 里程碑
        manuFetchEntry.set("ismilestoneprocess", xManuFetchentry.get("ismilestoneprocess"));
        // 协作
        manuFetchEntry.set("collaborative", xManuFetchentry.get("collaborative"));
        // 首检
        manuFetchEntry.set("firstinspection", xManuFetchentry.get("firstinspection"));
        // 最早开始时间
        manuFetchEntry.set("oprearliestbegintime", xManuFetchentry.get("oprearliestbegintime"));
        // 最晚开始时间
        manuFetchEntry.set("oprlatestbegintime", xManuFetchentry.get("oprlatestbegintime"));
        // 最早完成时间
        manuFetchEntry.set("oprearliestfinishtime", xManuFetchentry.get("oprearliestfinishtime"));
        // 最晚完成时间
        manuFetchEntry.set("oprlatestfinishtime", xManuFetchentry.get("oprlatestfinishtime"));
        // 首检控制
        manuFetchEntry.set("firstinspectioncontrol", xManuFetchentry.get("firstinspectioncontrol"));
        // 基本数量、单位及批量
        manuFetchEntry.set("headqty", xManuFetchentry.getBigDecimal("headqty"));
        // The quantity basis is copied alongside the derived quantities, so a later recalculation
        // on the target gives results consistent with the source.
        manuFetchEntry.set("headunit", xManuFetchentry.getDynamicObject("headunit"));
        manuFetchEntry.set("operationqty", xManuFetchentry.getBigDecimal("operationqty"));
        manuFetchEntry.set("basebatchqty", xManuFetchentry.getBigDecimal("basebatchqty"));

        // 赋值工作站
        manuFetchEntry.set("workstation", xManuFetchentry.getDynamicObject("workstation"));
        // 委外信息带出
        manuFetchEntry.set("purchaseorg", xManuFetchentry.getDynamicObject("purchaseorg"));
        manuFetchEntry.set("purchasegroup", xManuFetchentry.getDynamicObject("purchasegroup"));
        manuFetchEntry.set("purchaser", xManuFetchentry.getDynamicObject("purchaser"));
        manuFetchEntry.set("supplier", xManuFetchentry.getDynamicObject("supplier"));
        // 核算组织和 核算组织是否跨法人
        manuFetchEntry.set("opraccountingorg", xManuFetchentry.getDynamicObject("opraccountingorg"));
        // The cross-org flag is copied as it stands rather than recomputed;
        // setOprEntryAccountingOrgValue is the method that derives it.
        manuFetchEntry.set("opriscrossesacctorg", xManuFetchentry.get("opriscrossesacctorg"));
    }

    /**
     * Copies one activity row to another, including the formula references and the
     * already-computed planned total. No formula is run here.
     */
    public static void setActSubEntryEntityValue(DynamicObject xManuFetchentry, DynamicObject manuFetchEntry)
    {
        // 填充值
        manuFetchEntry.set("actactivity", xManuFetchentry.get("actactivity"));
        manuFetchEntry.set("actunit", xManuFetchentry.getDynamicObject("actunit"));
        manuFetchEntry.set("actresources", xManuFetchentry.get("actresources"));
        manuFetchEntry.set("actqty", xManuFetchentry.getBigDecimal("actqty"));
        manuFetchEntry.set("actstandardformula", xManuFetchentry.get("actstandardformula"));
        manuFetchEntry.set("actstandardformula1", xManuFetchentry.get("actstandardformula1"));
        manuFetchEntry.set("biztype", xManuFetchentry.get("biztype"));
        // The process stage is read from the activity itself, so it is set only when an activity
        // is present.
        if (xManuFetchentry.get("actactivity") != null)
        {
            manuFetchEntry.set("processstage", xManuFetchentry.getDynamicObject("actactivity").get("processstage"));
        }
        // 计划开始、结束时间、计划时长
        manuFetchEntry.set("actplanbegintime", xManuFetchentry.get("actplanbegintime"));
        manuFetchEntry.set("actplanfinishtime", xManuFetchentry.get("actplanfinishtime"));
        manuFetchEntry.set("actplantotalqty", xManuFetchentry.get("actplantotalqty"));
    }

    /**
     * Uses "sfc_manftech" as the formula variable name.
     */
    public static void setActSubEntryEntityValue(DynamicObject entryObj, DynamicObject orderEntryObj,
        DynamicObject newEntryObj)
    {
        // Delegates with the default entity name so both overloads build activity rows the same
        // way.
        setActSubEntryEntityValue(entryObj, orderEntryObj, newEntryObj, "sfc_manftech");
    }

    /**
     * Builds one activity row for each route activity and one resource row for each route
     * resource. The new operation row must already be attached to a bill, because runFormula reads
     * its parent and grand-parent.
     */
    public static void setActSubEntryEntityValue(DynamicObject entryObj, DynamicObject orderEntryObj,
        DynamicObject newEntryObj, String entity)
    {
        // 活动
        DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("actentryentity");
        // Rows are appended, so calling this twice on the same operation doubles its activities
        // and resources.
        for (int k = 0; k < subEntryCol.size(); k++)
        {
            DynamicObject subEntryObj = subEntryCol.get(k);

            // The activity row is added before runFormula is called, so the formula's parent
            // lookups can find the operation and bill.
            DynamicObject newSubEntryObj = newEntryObj.getDynamicObjectCollection("actsubentryentity").addNew();
            // The sequence is set only when both row types define seq. A null source seq falls
            // back to its 1-based position, so the third activity gets 3.
            if (newSubEntryObj.containsProperty("seq") && subEntryObj.containsProperty("seq"))
            {
                // Keeps the route's ordering when it is present.
                newSubEntryObj.set("seq", subEntryObj.get("seq") != null ? subEntryObj.get("seq") : k + 1);
            }
            newSubEntryObj.set("actactivity", subEntryObj.get("activity"));
            newSubEntryObj.set("actunit", subEntryObj.getDynamicObject("activity") == null ? null
                : subEntryObj.getDynamicObject("activity").getDynamicObject("unit"));
            newSubEntryObj.set("actresources", subEntryObj.get("actresource"));
            newSubEntryObj.set("actqty", subEntryObj.getBigDecimal("baseqty"));

            // 公式和最小公式
            newSubEntryObj.set("actstandardformula", subEntryObj.get("standardformula"));
            newSubEntryObj.set("actminformula", subEntryObj.get("minformula"));
            newSubEntryObj.set("actstandardformula1", subEntryObj.get("standardformula1"));
            newSubEntryObj.set("actminformula1", subEntryObj.get("minformula1"));
            newSubEntryObj.set("biztype", subEntryObj.get("biztype"));
            if (subEntryObj.get("activity") != null)
            {
                newSubEntryObj.set("processstage", subEntryObj.getDynamicObject("activity").get("processstage"));
            }
            // Keeps the source activity id so the execution activity can be traced back to the
            // route.
            newSubEntryObj.set("sourceactid", subEntryObj.getPkValue());

            // Activity plan times are set before runFormula, so a formula may use them.
            newSubEntryObj.set("actplanbegintime", orderEntryObj.get("planbegintime"));
            newSubEntryObj.set("actplanfinishtime", orderEntryObj.get("planendtime"));
            // 默认运行公式
            runFormula(newSubEntryObj, entity);
        }

        // 资源
        subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
        // Resource rows carry only the resource and its source id.
        for (int k = 0; k < subEntryCol.size(); k++)
        {
            DynamicObject subEntryObj = subEntryCol.get(k);

            // Resources go into a separate sub-collection of the same operation row.
            DynamicObject newSubEntryObj = newEntryObj.getDynamicObjectCollection("ressubentryentity").addNew();
            newSubEntryObj.set("schresource", subEntryObj.get("resource"));
            newSubEntryObj.set("sourceresid", subEntryObj.getPkValue());
        }
    }

    // 赋值执行工序组单据体相关字段
    public static void setGroEntryEntityValue(DynamicObject object, Date date, long userId)
    {
        // Rebuilds the process-group rows from the distinct non-null work groups on the operation
        // rows. Operations without a group are ignored.
        DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("oprentryentity");
        // groupingBy collects into a HashMap, so the order of the rebuilt group rows is not
        // defined.
        Map<DynamicObject, List<DynamicObject>> map = dynamicObjectCollection.stream().filter(x -> x
            .getDynamicObject("oprprocessgroup") != null).collect(Collectors.groupingBy(x -> x.getDynamicObject("oprprocessgroup")));// 以工序工序组进行分组

        // Statuses per group are collected, but only the group keys are used below; each group row
        // starts with status "A".
        Map<DynamicObject, List<String>> result = new HashMap<>(16);
        // 获取工序工序组和工序状态的对应关系
        map.forEach((k, v) -> result.put(k, v.stream().map(x -> x.getString("oprstatus")).collect(Collectors.toList())));
        // 根据用户id 获取对应的用户实体
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id");
        // When no operation has a group, the existing group rows are kept rather than cleared.
        if (MapUtils.isNotEmpty(result))
        {
            // 赋值执行单据工序组单据体的值
            object.getDynamicObjectCollection("groentryentity").removeAll(object.getDynamicObjectCollection("groentryentity"));
            // 遍历
            result.forEach((k, v) ->
            {
                // 创建对象
                DynamicObject newEntryObj = object.getDynamicObjectCollection("groentryentity").addNew();
                // One row per group, all stamped with the same modifier and modification time.
                newEntryObj.set("groprocessgroup", k);
                newEntryObj.set("grogroupstatus", "A");
                // The user is loaded from cache with only its id field, which is enough for a
                // reference field.
                newEntryObj.set("gromodifier", user);
                newEntryObj.set("gromodifytime", date);
            });
        }
    }

    //设置【工序核算组织】
    public static void setOprEntryAccountingOrgValue(DynamicObject entity, Map<Long, Object> data, Map<Object, DynamicObject> orgMap)
    {
        // data maps a production-org id to a key, and orgMap maps that key to an accounting org.
        // Both lookups are done for each operation's org and for the bill's org.
        DynamicObjectCollection oprEntry = entity.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : oprEntry)
        {
            // Rows with no production org are left unchanged, keeping any accounting org they
            // already had.
            if (opr.getDynamicObject("oprorg") != null)
            {
                //根据[生产组织]找[执行单核算组织]，设置到[opraccountingorg]字段上
                opr.set("opraccountingorg", orgMap.get(data.get(opr.getDynamicObject("oprorg").getLong("id"))));
                //根据[工序核算组织]和[执行单上的核算组织]进行判断，如果是相同的核算组织，则【执行单核算组织是否跨组织】为否，反之为是
                opr.set("opriscrossesacctorg",
                    !Objects.equals(orgMap.get(data.get(entity.getDynamicObject("org").getLong("id"))),
                        orgMap.get(data.get(opr.getDynamicObject("oprorg").getLong("id")))));
            }
        }
    }
}
