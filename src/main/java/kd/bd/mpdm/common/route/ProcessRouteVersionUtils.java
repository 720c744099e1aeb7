/*
 * Picks, creates and syncs version records for process routes; all methods are static and the only
 * field they share is the logger. Switches come from an app parameter of the "fmm" app and from
 * number/value rows in "pdm_routeversioninitset". A lookup takes the default rule of type "B" and
 * keeps the active, currently effective versions of that rule for the route's material, material
 * group or global scope. It then drops versions that other routes already use. If none is left, a
 * version is built from the next rule entry and saved. Each newer version record is matched to an
 * older process version record through a shared sequence number.
 */
package kd.bd.mpdm.common.route;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 工艺路线版本工具类
 */
public class ProcessRouteVersionUtils {

    /** 物料变更版本规则实体 */
    private static final String KEY_ENTITY_RULE = "bd_bomversionrule_new";
    /** 物料变更版本实体 */
    private static final String KEY_ENTITY_VERSION = "bd_bomversion_new";

    /** 工艺路线版本实体 */
    private static final String KEY_ENTITY_OLDVERSION = "mpdm_processversion";
    /** log */
    private static Log logger = LogFactory.getLog(ProcessRouteVersionUtils.class);

    /**
     * 是否启用工艺路线版本管理
     */
    public static boolean isRouteVsersion(Long orgId) {
        // Reads the "isopenrouteversion" parameter of the "fmm" app for this org; a parameter that
        // is absent counts as false.
        return getBizAppParam(orgId, "isopenrouteversion", "fmm");
    }

    /**
     * 校验物料是否启用动态版本管理
     */
    public static boolean isMaterialVsersion(DynamicObject material) {
        return false;
    }

    /**
     * 参数设置-工艺路线版本管理
     * 是否已有历史数据
     */
    public static boolean isExistsHisRtByParam(Long orgId) {
        // The key puts the org id after a fixed prefix, so org 100 reads the row numbered
        // "IsExistsHisRtData_100"; any value other than "true" (in any letter case), including a
        // missing row, gives false.
        String numberTag = "IsExistsHisRtData_" + String.valueOf(orgId);
        String value = getParamValue(numberTag);
        return "true".equalsIgnoreCase(value);
    }


    /**
     * 是否为pdm工艺路线
     */
    public static boolean isPdmRoute(DynamicObject route) {
        // Decided only by the entity type name of the object, so any other route entity gives
        // false.
        return "pdm_route".equals(route.getDataEntityType().getName());
    }

    /**
     *  同步工艺路线中新版本与以前版本的信息，顺序号不一致时返回提示信息
     */
    public static String syncOldVersion(DynamicObject route) {
        // Does nothing for non-"pdm_route" entities. The two checks below exclude each other,
        // because the first needs an older version and the second needs it to be absent.
        if(isPdmRoute(route)) {
            DynamicObject newVersion = route.getDynamicObject("routeversion");
            DynamicObject oldVersion = route.getDynamicObject("version");
            DynamicObject createOrg = route.getDynamicObject("createorg");
            // The sequence comparison runs only when the "routeSubmitCheckVersionSeq" setting is
            // on. A mismatch returns a message and leaves the route unchanged.
            if(newVersion != null && oldVersion != null && isCheckSeq()) {
                int newVersionSeq = getSeqByNewversion(newVersion);
                int oldVersionSeq = getSeqByOldversion(oldVersion);
                if(newVersionSeq != oldVersionSeq) {
                    return String.format(ResManager.loadKDString("工艺路线号：%1$s，新版本“%2$s”与旧版本“%3$s”的顺序号不一致。",
                            "ProcessRouteVersionUtils_04", "bd-mpdm-common",
                            new Object[] {}), route.getString("number"), newVersion.getString("number"), oldVersion.getString("number"));
                }
            }
            // When the route has a new version but no older one, and the create org is flagged as
            // having historical data, an older version with the same sequence is attached. It is
            // reused if one exists, otherwise created and saved. This mutates the route but does
            // not save it.
            if(newVersion != null && oldVersion == null  && isExistsHisRtByParam((Long)createOrg.getPkValue())) {
                int newVersionSeq = getSeqByNewversion(newVersion);
                DynamicObject oldVersionA = getOldversionBySeq(createOrg, newVersionSeq);
                if(oldVersionA == null) {
                    oldVersionA = buildOldVersionBySeq(createOrg, newVersionSeq, newVersion, route.getString("number"));
                }
                route.set("version", oldVersionA);
            }
        }
        // An empty string means no sequence conflict was found.
        return "";
    }

    public static boolean isCheckSeq() {
        // Compared with equalsIgnoreCase, so "TRUE" also turns the check on, while a missing row
        // (empty value) leaves it off.
        return "true".equalsIgnoreCase(getParamValue("routeSubmitCheckVersionSeq"));
    }

    //新版本存在，但以前版本不存在，根据序号新增一个以前版本
    public static DynamicObject buildOldVersionBySeq(DynamicObject createOrg, int orderSeq, DynamicObject newVersion, String rtNumber) {
        // The new record is saved right away with audit status "C", enabled, effective from now
        // and expiring at BomUtils.getEndDate(). Its number and name are both copied from the new
        // version's name. The remark records the route number and new version number for tracing.
        DynamicObject versionObj = ORM.create().newDynamicObject(ProcessRouteVersionUtils.KEY_ENTITY_OLDVERSION);
        versionObj.set("createorg", createOrg);
        versionObj.set("number", newVersion.getString("name"));
        versionObj.set("name", newVersion.getString("name"));
        String info = String.format(ResManager.loadKDString("工艺路线号：%1$s，新版本：%2$s。",
                "ProcessRouteVersionUtils_03", "bd-mpdm-common",
                new Object[] {}), rtNumber, newVersion.getString("number"));
        versionObj.set("remark", info);
        versionObj.set("status", "C");
        versionObj.set("enable", "1");
        versionObj.set("orderseq", orderSeq);
        versionObj.set("creator", RequestContext.get().getUserId());
        versionObj.set("createtime", new Date());
        versionObj.set("effectivedate", new Date());
        versionObj.set("expirationdate", BomUtils.getEndDate());
        SaveServiceHelper.save(new DynamicObject[] { versionObj });
        // After the save, the base-data cache for this entity and org is cleared so that later
        // filtered lookups are rebuilt and can include the new record.
        refreshBaseDataCache(ProcessRouteVersionUtils.KEY_ENTITY_OLDVERSION, (Long)createOrg.getLong("id"));
        return versionObj;
    }

    public static void refreshBaseDataCache(String entityname, Long orgId) {
        // Two caches are cleared: the control cache entry keyed by entity name plus org id (for
        // example "mpdm_processversion100"), and the base-data filter cache for the same pair.
        String cacheType = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String key = entityname + orgId;
        BaseDataCtrlCacheMrg.clearCache(cacheType, key);
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(entityname, orgId);
    }

    //查询指定顺序号的以前版本
    public static DynamicObject getOldversionBySeq(DynamicObject createOrg, int orderSeq) {
        // Matches on create org and sequence only. If several records share that sequence, the
        // cache loader returns just one of them, and null when none match.
        QFilter qf = new QFilter("createorg", "=", createOrg.getPkValue());
        qf.and(new QFilter("orderseq", "=", orderSeq));
        return BusinessDataServiceHelper.loadSingleFromCache(KEY_ENTITY_OLDVERSION,
            "id,number,name", new QFilter[] {qf});
    }

    //获取新版本的序号
    public static int getSeqByNewversion(DynamicObject newversion) {
        // Uses the "versionname" rule entry already loaded on the object if present; otherwise the
        // version is reloaded from the cache by primary key just to fetch that field.
        String versionNameField = "versionname";
        boolean isContainField = newversion.containsProperty(versionNameField);
        DynamicObject versionname = isContainField ? newversion.getDynamicObject(versionNameField) : null;
        if(versionname == null) {
            DynamicObject newversionA = BusinessDataServiceHelper.loadSingleFromCache(newversion.getPkValue(), KEY_ENTITY_VERSION,
                    versionNameField);
            versionname = newversionA.getDynamicObject(versionNameField);
        }
        String selectProperties = "entryseq";
        // The sequence is the "entryseq" of that rule entry, loaded from
        // "bd_bomversionruleentry_f7" by its primary key.
        DynamicObject ruleEntry = BusinessDataServiceHelper.loadSingleFromCache(versionname.getPkValue(), 
                "bd_bomversionruleentry_f7", selectProperties);
        return ruleEntry.getInt("entryseq");
    }

    //获取旧版本的序号
    public static int getSeqByOldversion(DynamicObject oldVersion) {
        // Zero is the "no sequence" value: it is returned for a null version and for a record that
        // cannot be loaded.
        if(oldVersion == null) {
            return 0;
        }
        String seqNameField = "orderseq";
        boolean isContainField = oldVersion.containsProperty(seqNameField);
        int seq = isContainField ? oldVersion.getInt(seqNameField) : 0;
        // A value of 0 may only mean the field was not loaded, so the record is reloaded from the
        // cache to read the stored "orderseq".
        if(seq == 0) {
            DynamicObject version = BusinessDataServiceHelper.loadSingleFromCache(oldVersion.getPkValue(), 
                    KEY_ENTITY_OLDVERSION, seqNameField);
            if(version == null) {
                return 0;
            }
            seq = version.getInt(seqNameField);
        }
        return seq;
    }

    public static String getParamValue(String number) {
        // A missing row gives an empty string, which every caller here treats the same as "false".
        DynamicObject dy = QueryServiceHelper.queryOne("pdm_routeversioninitset", "value", 
                new QFilter[] {new QFilter("number", "=", number)});
        return dy == null ? "" : dy.getString("value");
    }

    /**
     * 根据组织获取应用参数
     */
    public static boolean getBizAppParam(Long orgId, String paramNumber, String bizAppNum) {
        AppParam appParam = new AppParam();
        // The business app is looked up by its number. Its id and org-function view type identify
        // the parameter set, and "15" is used when the app has no orgfunc.
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
                new QFilter[] { new QFilter("number", "=", bizAppNum)});
        appParam.setAppId(bizApp.getString("id"));
        String orgfunc = bizApp.getString("orgfunc");
        if (StringUtils.isEmpty(orgfunc)) {
            orgfunc = "15";
        }
        appParam.setViewType(orgfunc);
        appParam.setOrgId(orgId);
        // The account book id is fixed at 0, so the parameters are read per org only.
        appParam.setActBookId(0l);
        Map<String, Object> syPparams = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // A parameter missing from the loaded map defaults to false.
        return (Boolean) syPparams.getOrDefault(paramNumber, false);
    }

    /**
     * 根据类型，查询BOM版本规则单据里的默认规则
     *
     * @param type
     *            要查询的规则类型，需要通过此类型返回对应标识对应的单据
     * @return 满足条件的第一条BOM版本规则
     */
    public static DynamicObject getDefaultVersionRule(String type) {
        // Chooses the default flag by type: "B" uses isdefaultroute, "C" uses isdefaultprograme,
        // any other value uses isdefault. The like filter on "multype" matches rules whose type
        // list contains the letter anywhere, for example "AB" for "B".
        String defField = "B".equals(type) ? "isdefaultroute" : "C".equals(type) ? "isdefaultprograme" : "isdefault";
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterType = new QFilter("multype", "like", "%" + type + "%");
        QFilter qFilter2 = new QFilter(defField, "=", true);

        // Only audited ("C") and enabled rules with the chosen flag set qualify; just one record
        // is returned even if several match.
        return BusinessDataServiceHelper.loadSingleFromCache(KEY_ENTITY_RULE,
                "id,number,entryentity.version,entryentity.seq",
                new QFilter[] { qFilter2, qFilterStatus, qFilterEnable, qFilterType });
    }

    /**
     * 获取生效日期，如果未维护则默认为当前日期
     */
    public static Date getValidDate(Date validdate) {

        // A null date falls back to the current moment.
        return validdate == null ? new Date() : validdate;
    }

    /**
     * 获取失效日期，如果未维护则默认为2999-12-31
     */

    public static Date getInValidDate(Date invaliddate) {

        // The fallback is midnight on 2999-12-31 in the JVM's default time zone. If parsing ever
        // failed, the error is logged and null is returned.
        if (invaliddate == null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                invaliddate = sdf.parse("2999-12-31");
            } catch (ParseException e) {
                logger.error("SimpleDateFormat ParseException", e);
            }
        }
        return invaliddate;
    }

    /**
     * 查询可用的新的版本
     */
    public static DynamicObject getAutoVersionWithDynamicObject(Long orgId, Long materId, Long materGroupId, Long ruleId, int oldVersionSeq) {
        // With a known older sequence n, the search starts at n−1, so the strict "greater than"
        // filter also accepts n itself. Without one, it starts after the highest sequence already
        // used by versions of this rule and scope.
        int maxSeq = 0;
        if (oldVersionSeq > 0) {
            maxSeq = oldVersionSeq - 1;
        }else{
            maxSeq = getExistsVersionMaxSeq(orgId, materId, materGroupId, ruleId);
        }
        return getNotRouteVersionDynamicObject(ruleId, maxSeq);
    }

    /**
     * The returned row holds the rule entry's id, version text and seq, not a version record.
     * Callers need the entry id to build a new version from it.
     */
    private static DynamicObject getNotRouteVersionDynamicObject(
            Object ruleId, int maxSeq) {
        QFilter qFilter = new QFilter("id", "=", ruleId);
        // A negative maxSeq (−1 when no version exists yet) skips the lower bound, so the lowest
        // entry of the rule is chosen.
        if (maxSeq >= 0) {
            qFilter.and(new QFilter("entryentity.seq", ">", maxSeq));
        }
        // 查询版本，按顺序号升序排列
        DynamicObjectCollection rules = QueryServiceHelper.query("bd_bomversionrule_new",
                "entryentity.id id,entryentity.version version,entryentity.seq seq",
                new QFilter[] { qFilter }, "entryentity.seq");
        // 返回版本集合中序号最小的版本
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        // Rows are sorted by seq ascending, so the first row is the smallest entry above the
        // bound. For example, with used maximum 3 and entries 1..5, entry 4 is returned.
        return rules.get(0);
    }

    /**
     * Returns the highest rule-entry sequence among route-type versions of this rule in the same
     * scope, or −1 if there are none. Status and dates are not filtered, so disabled or expired
     * versions still count as used.
     */
    private static int getExistsVersionMaxSeq(Long orgId, Long materId, Long materGroupId, Long ruleId) {
        QFilter qFilter = new QFilter("bomversionrule", "=", ruleId);
        // 0.只查询工艺路线的
        qFilter.and(new QFilter("type", "=", "B"));
        // 1.自定义物料的获取规则下最大版本号
        if (materId != null && !materId.equals(0l)) {
            // The scope is chosen in order: a non-zero material id, then a non-zero group id, then
            // global. Zero stands for "not set" in both columns.
            qFilter.and(new QFilter("material", "=", materId));
            qFilter.and(new QFilter("materialgroup", "=", 0L));
        } else if (materGroupId != null && !materGroupId.equals(0l)) {
            // 2.物料分组的
            qFilter.and(new QFilter("material", "=", 0L));
            qFilter.and(new QFilter("materialgroup", "=", materGroupId));
        } else {
            // 3.全局的最大版本号
            qFilter.and(new QFilter("material", "=", 0L));
            qFilter.and(new QFilter("materialgroup", "=", 0L));
        }
        String selectProperties = "versionname.entryseq entryseq";
        int maxSeq = -1;
        // The DataSet is opened in try-with-resources so it is closed even if reading fails. The
        // name passed first labels the query.
        try(DataSet ds = QueryServiceHelper.queryDataSet(
                ProcessRouteVersionUtils.class.getName() + "getExistsVersionMaxSeq", KEY_ENTITY_VERSION, selectProperties, new QFilter[] {qFilter},
                " versionname.entryseq desc ");) {
            // Every row is scanned for the maximum, so the result does not rely on the descending
            // sort.
            for (Row arow : ds) {
                if (maxSeq < arow.getInteger("entryseq")) {
                    maxSeq = arow.getInteger("entryseq");
                }
            }
        }
        return maxSeq;
    }

    /**
     * 查询指定工艺路线的版本信息，如果版本信息为空，则根据创建参数，确定是否创建新版本
     */
    public static DynamicObject createAndGetRouteVersion(DynamicObject route, boolean isCreate, Set<Long> unVersionIdSet) {
        // Version lookup depends on the route's create org, material, material group and process
        // type ("A" material, "B" group, otherwise global).
        DynamicObject createorg = route.getDynamicObject("createorg");
        DynamicObject material = route.getDynamicObject("material");
        DynamicObject materialGroup = route.getDynamicObject("materialgroup");
        String processType = route.getString("processtype");
        int orderVersionSeq = 0;
        DynamicObject rule = getDefaultVersionRule("B");
        // With no default route rule, a caller that asked to create gets a business exception,
        // while a lookup-only caller gets null.
        if (rule == null) {
            if (isCreate) {
                ErrorCode ec = new ErrorCode("rule", ResManager
                        .loadKDString(
                                "未找到默认版本规则，无法创建工艺路线版本。",
                                "ProcessRouteVersionUtils_01", "bd-mpdm-common",
                                new Object[] {}));
                throw new KDBizException(ec, new Object[] {});
            } else {
                return null;
            }
        }

        // When the route already points to an older version and the sequence check is on, only
        // versions with that same sequence are accepted. Otherwise the sequence stays 0 and any
        // free version may be chosen.
        if(route.getDynamicObject("version") != null && isCheckSeq()) {
            orderVersionSeq = getSeqByOldversion(route.getDynamicObject("version"));
        }
        // 根据关键字段查询工艺路线版本
        // 如果指定了用过的废弃版本id，则会排除此版本id,并获取下一个可用版本
        DynamicObject newRouteVersion = getRouteVersion(processType, route.getDynamicObjectType().getName(), createorg, material, materialGroup, rule, (Long)route.getPkValue(),
                unVersionIdSet, orderVersionSeq);
        // A version is created only when the lookup finds nothing and isCreate is true. The new
        // version is tagged with the route's id as source bill.
        return (newRouteVersion == null && isCreate) ? createRouteVersion(createorg, material, materialGroup, rule, (Long)route.getPkValue(), orderVersionSeq) : newRouteVersion;
    }

    /**
     * 获取默认工艺路线版本，不进行创建
     */
    public static DynamicObject getInitProcessVersion(String processType, String entityNumber, DynamicObject createorg, DynamicObject material, DynamicObject materialGroup) {
        // Passing 0 as the route id means no route is excluded when checking which versions are
        // already in use.
        DynamicObject rule = getDefaultVersionRule("B");
        if (rule == null) {
            return null;
        }
        // Uses the short overload, so no versions are excluded by id and no sequence restriction
        // applies.
        return getRouteVersion(processType, entityNumber, createorg, material, materialGroup, rule, 0L);
    }

    /**
     * 根据关键字段查询工艺路线版本
     *
     * @param createorg
     *            创建组织
     * @param material
     *            物料
     * @param materialGroup
     *            物料分组
     * @param rule
     *            物料版本变更规则
     * @param routeId
     *            工艺路线id或工艺路线单据id
     */
    public static DynamicObject getRouteVersion(String processType, String entityNumber, DynamicObject createorg, DynamicObject material, DynamicObject materialGroup,
                                                DynamicObject rule, Long routeId) {
        // Delegates with no excluded ids and sequence 0, which turns the sequence filter off.
        return getRouteVersion(processType, entityNumber, createorg, material, materialGroup, rule, routeId, null, 0);
    }

    private static QFilter buildQFilter(
            String processType, DynamicObject material,
            DynamicObject materialGroup, DynamicObject rule) {
        // Keeps only audited ("C"), enabled, route-type ("B") versions of the given rule.
        QFilter qFilter = new QFilter("bomversionrule", "=", rule.getPkValue());
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("type", "=", "B"));
        // For material scope a missing material is compared as −1 rather than 0, so it is not
        // matched to records that have no material. The same holds for group scope.
        if ("A".equals(processType)) {
            qFilter.and(new QFilter("material", "=", material == null ? -1L : material.getPkValue()));
            qFilter.and(new QFilter("materialgroup", "=", 0L));
        } else if ("B".equals(processType)) {
            qFilter.and(new QFilter("material", "=", 0L));
            qFilter.and(new QFilter("materialgroup", "=", materialGroup == null ? -1L : materialGroup.getPkValue()));
        } else {
            qFilter.and(new QFilter("material", "=", 0L));
            qFilter.and(new QFilter("materialgroup", "=", 0L));
        }
        return qFilter;
    }

    /**
     * 根据关键字段查询工艺路线版本
     *
     * @param createorg
     *            创建组织
     * @param material
     *            物料
     * @param materialGroup
     *            物料分组
     * @param rule
     *            物料版本变更规则
     * @param routeId
     *            工艺路线id或工艺路线单据id
     * @param unVersionIdSet
     *            已经使用过，废弃的版本id
     */
    public static DynamicObject getRouteVersion(String processType, String entityNumber, DynamicObject createorg, DynamicObject material, DynamicObject materialGroup,
                                                DynamicObject rule, Long routeId, Set<Long> unVersionIdSet, int oldVersionSeq) {
        // Without a rule there is nothing to match, so null is returned before any query.
        if (rule == null) {
            return null;
        }
        QFilter qFilter = buildQFilter(processType, material, materialGroup, rule);
        // Version ids the caller has already used or discarded are excluded here, so the next
        // candidate is found.
        if (unVersionIdSet != null && !unVersionIdSet.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", unVersionIdSet));
        }
        // 获取可用的版本集合
        Date date = new Date();
        // Only versions effective now count: effectdate ≤ now < invaliddate.
        QFilter qFilterDate = new QFilter("effectdate", "<=", date);

        qFilterDate.and(new QFilter("invaliddate", ">", date));

        if(oldVersionSeq > 0) {
            qFilter.and(new QFilter("versionname.entryseq", "=", oldVersionSeq));
        }
        // Results are sorted by rule-entry sequence, highest first. The position in this list
        // drives the choice made by getNotUsedVersionId.
        DynamicObjectCollection coll = QueryServiceHelper.query(KEY_ENTITY_VERSION, "id,name,versionname.entryseq entryseq", new QFilter[] { qFilter, qFilterDate }, "versionname.entryseq desc");
        Set<Long> versionIdSet = coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
        if (versionIdSet == null || versionIdSet.isEmpty()) {
            return null;
        }

        // 排除已经使用过的版本
        List<Long> versionIdList = coll.stream().map(p -> p.getLong("id")).collect(Collectors.toList());

        //通过以前版本的序号获取新版本
        if(oldVersionSeq > 0) {
            // With a fixed older sequence, the first matching version is taken whether or not
            // another route already uses it.
            return getCurrentVersionById(versionIdList.get(0));
        }

        // Finds routes of the same entity type, in the same scope and visible to the create org's
        // base-data filter, that already reference one of the candidate versions. The route being
        // edited is excluded so its own version does not count as taken.
        qFilter = new QFilter("routeversion", "in", versionIdSet);
        // 如果是指定物料物料的工艺路线，需要排除掉自定义物料的工艺路线
        if ("A".equals(processType)) {
            qFilter.and(new QFilter("material", "=", material == null ? -1L : material.getPkValue()));
        } else if ("B".equals(processType)) {
            qFilter.and(new QFilter("materialgroup", "=", materialGroup == null ? -1L : materialGroup.getPkValue()));
        } else {
            qFilter.and(new QFilter("material", "=", 0L));
            qFilter.and(new QFilter("materialgroup", "=", 0L));
        }
        qFilter.and(new QFilter("id", "<>", routeId));   // 排除当前单据
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter(entityNumber, Long.valueOf(createorg.getLong("id"))));
        DynamicObjectCollection routeVersionColl = QueryServiceHelper.query(entityNumber, "routeversion",
                new QFilter[] {qFilter}, "");

        Set<Long> routeVersionIdSet = routeVersionColl.stream().map(p -> p.getLong("routeversion")).collect(Collectors.toSet());

        Long maxVersionId = getNotUsedVersionId(versionIdList, routeVersionIdSet);
        // Zero from getNotUsedVersionId means the highest-sequence candidate is already in use, so
        // no version is returned.
        if (maxVersionId == null || 0L == maxVersionId) {
            return null;
        }

        return getCurrentVersionById(maxVersionId);
    }

    /**
     * 取最大可用的未被废弃的版本
     */
    public static Long getNotUsedVersionId(List<Long> versionIdList, Set<Long> routeVersionIdSet) {
        // Walks the list in order and stops at the first id that is in use; the answer is the
        // entry just before it. For example, with list [30,20,10] and 20 in use, 30 is returned;
        // if 30 is in use, 0 is returned. If none is in use, the loop finishes and the last entry
        // (10) is returned.
        int maxSeq = -1;
        for (int i = 0, size = versionIdList.size(); i < size; ++i) {
            Long id = versionIdList.get(i);
            if (routeVersionIdSet.contains(id)) {
                maxSeq = i - 1;
                break;
            }
            maxSeq = i;
        }
        return maxSeq >= 0 ? versionIdList.get(maxSeq) : 0L;
    }

    /**
     * 创建工艺路线版本
     */
    public static DynamicObject createRouteVersion(DynamicObject createorg, DynamicObject material, DynamicObject materialGroup, DynamicObject rule, Long srcBillId, int oldVersionSeq) {
        // 查询出新使用的版本可用版本
        DynamicObject versionDy = getAutoVersionWithDynamicObject((Long)createorg.getPkValue(), getDynamicObjectId(material), getDynamicObjectId(materialGroup), (Long)rule.getPkValue(), oldVersionSeq);
        // 校验可用版本
        if (versionDy == null) {
            // Raised when the rule has no entry above the used sequence, or at or above the older
            // sequence.
            ErrorCode ec = new ErrorCode("version", ResManager
                    .loadKDString(
                            "无可用版本号，不允许创建工艺路线版本。",
                            "ProcessRouteVersionUtils_02", "bd-mpdm-common",
                            new Object[] {}));
            throw new KDBizException(ec, new Object[] {});
        }

        // The type is fixed to "B", so the number gets the "route" tag and the record is stored as
        // a route version.
        return buildVersionData(versionDy, material, materialGroup, rule, createorg, "B", srcBillId);
    }

    private static Long getDynamicObjectId(DynamicObject dy) {
        // A null object maps to 0, the same "not set" value the material and group filters use.
        Long id = 0l;
        if (dy != null) {
            id = (Long)dy.getPkValue();
        }
        return id;
    }

    /**
     * 查询当前可用的版本信息
     */
    public static DynamicObject getCurrentVersion(String processType, DynamicObject createorg, DynamicObject material,
                                                  DynamicObject materialGroup, DynamicObject rule, Long srcBillId) {
        // Same scope filter as the version lookup, narrowed to versions created for the given
        // source bill.
        QFilter qFilter = buildQFilter(processType, material, materialGroup, rule);
        qFilter.and(new QFilter("srcbillid", "=", srcBillId));
        return getCurrentVersionByFilter(qFilter);
    }

    /**
     * 查询当前可用的版本信息
     */
    public static DynamicObject getCurrentVersionById(Long id) {
        QFilter qFilter = new QFilter("id", "=", id);
        return getCurrentVersionByFilter(qFilter);
    }

    /**
     * 查询当前可用的版本信息
     */
    public static DynamicObject getCurrentVersionByFilter(QFilter qfilter) {
        // Loads one version with just the fields listed in getVersonSelectProperties; null when
        // nothing matches.
        return BusinessDataServiceHelper.loadSingle(KEY_ENTITY_VERSION,
                getVersonSelectProperties(), new QFilter[] {qfilter});
    }

    public static String getNum(DynamicObject material, DynamicObject materialGroup) {
        if (material != null) {
            // The material number takes precedence over the group number; with neither, the prefix
            // is empty.
            return material.getString("number") + "-";
        }
        if (materialGroup != null) {
            return materialGroup.getString("number") + "-";
        }
        return "";
    }


    /**
     * 构造物料变更版本数据
     */
    private static DynamicObject buildVersionData(DynamicObject versionDy, DynamicObject material, DynamicObject materialGroup, DynamicObject rule,
                                                  DynamicObject createorg, String type, Long srcBillId) {
        // versionDy is a rule-entry row: "id" is the entry id and "version" is its text, which
        // becomes the new version's name.
        String version = versionDy.getString("version");
        Long versionId = versionDy.getLong("id");

        DynamicObject bomversion = ORM.create().newDynamicObject(KEY_ENTITY_VERSION);

        // 版本名
        String ruleNum = rule.getString("number");
        // The full rule entry is loaded so the new version can reference it and use its localized
        // version text in the number.
        DynamicObject ruleEntry = BusinessDataServiceHelper.loadSingleFromCache(versionId, "bd_bomversionruleentry_f7");
        ILocaleString verName = ruleEntry.getLocaleString("version");
        String verNum = verName.getLocaleValue();
        String tag = "B".equals(type) ? "route" : "C".equals(type) ? "formula" : "bom";
        // Builds the number as prefix + rule number + tag + version text. For example, material
        // "M01", rule "R1", type "B" and version "V2" give "M01-R1-route-V2".
        String number = getNum(material, materialGroup) + ruleNum + "-" + tag + "-" + verNum;
        bomversion.set("number", number);
        bomversion.set("name", version);
        bomversion.set("type", type);
        bomversion.set("versionname", ruleEntry);
        bomversion.set("bomversionrule", rule);
        bomversion.set("material", material);
        bomversion.set("materialgroup", materialGroup);
        bomversion.set("createorg", createorg);
        bomversion.set("effectdate", getValidDate(null));
        bomversion.set("invaliddate", getInValidDate(null));
        bomversion.set("ctrlstrategy", "5");
        bomversion.set("enable", "1");
        bomversion.set("status", "C");
        bomversion.set("ecnbillno", "");
        bomversion.set("srcbillid", srcBillId);
        // Saved through the "save" operation rather than a plain save, so the operation's checks
        // run with the options from getOperateOption.
        OperationResult operateResult =
                OperationServiceHelper.executeOperate("save", KEY_ENTITY_VERSION, new DynamicObject[] {bomversion}, getOperateOption());
        if (!operateResult.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            // Collects every error or validation message, one per line. If there are none, the
            // operation's overall message is used, so the exception always carries text.
            for (IOperateInfo info : operateResult.getAllErrorOrValidateInfo()) {
                sb.append(info.getMessage()).append('\n');
            }
            if (sb.length() <= 0) {
                sb.append(operateResult.getMessage());
            }
            ErrorCode ec = new ErrorCode("save", sb.toString());
            throw new KDBizException(ec, new Object[] {});
        }
        // The saved record is reloaded by the primary keys the operation reports, which returns it
        // with its assigned id.
        List<Object> addPkIds = operateResult.getSuccessPkIds();
        QFilter qFilter3 = new QFilter("id", "in", addPkIds);

        return getCurrentVersionByFilter(qFilter3);
    }

    private static String getVersonSelectProperties() {
        // These are the only fields loaded for returned versions, so callers can read nothing else
        // from them.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",number");
        sb.append(",name");
        sb.append(",material");
        sb.append(",materialgroup");
        sb.append(",ecnbillno");
        sb.append(",srcbillid");
        return sb.toString();
    }

    public static OperateOption getOperateOption() {
        // Sets the option variables for rights, warnings, interaction prompts, a batch size of 50
        // and logging that the save operation in buildVersionData is run with.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("batchop_batchsize", "50");
        option.setVariableValue("needlog", String.valueOf(true));
        return option;
    }

    //工艺路线版本升级，给以前版本重新编排顺序号
    public static void updateProcessVersionSeq() {
       // Sorting by create org first keeps each org's records together, which the per-org
       // numbering below depends on.
       String orderBys = "createorg asc,effectivedate asc,name asc ";
       // Passing null as the filter loads every process version record.
       DynamicObject[] datas = BusinessDataServiceHelper.load(KEY_ENTITY_OLDVERSION, "id,createorg,orderseq", null, orderBys);
       Set<Long> orgIdSet = new HashSet<>(16);
       int seq = 0;
       for(DynamicObject data : datas) {
           Long orgId = 0L;
           data.set("orderseq", 0);
           DynamicObject createOrg = data.getDynamicObject("createorg");
           // Records without a create org are grouped under org id 0.
           if(createOrg != null) {
               orgId = (Long)createOrg.getPkValue();
           }
           // The set add succeeds only the first time an org id is seen, which resets the counter.
           // Because of the sort, an org's records are never split. Example: three versions of org
           // A get 1, 2, 3 and the next org starts again at 1.
           if(orgIdSet.add(orgId)) {
               seq = 0;
           }
           seq += 1;
           data.set("orderseq", seq);
       }
       // All renumbered records are saved in a single batch after the loop.
       SaveServiceHelper.save(datas);
    }
}
