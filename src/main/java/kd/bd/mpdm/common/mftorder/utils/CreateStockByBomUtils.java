/*
 * Expands the bill of materials behind each order entry into component rows on the given
 * component-list objects, using shared lookups held in OrderBaseData. expandBomStocks first builds
 * one expansion query per stock and checks a distributed cache by a key made from the query. Only
 * uncached queries go to the remote BOMSearchService in one batch call, after which every key is
 * read back from the cache. The cached JSON rows become BomBaseData lists, the referenced BOM
 * entries and material data are loaded, and one stock entry is added per usable component;
 * components without usable material production info become error text instead. Where the
 * process-material configuration returns rows, getBOMId builds the entries directly and the stock
 * skips the remote expansion; a final pass links each entry to the entry of its parent material.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.entity.Promater;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * bom展开工具类
 */
public class CreateStockByBomUtils {

    /**
     * 展开BOM-组件清单
     *
     * @param saveBomStocks
     * @param baseData
     *            数据缓存
     */
    public static void expandBomStocks(List<DynamicObject> saveBomStocks,
            OrderBaseData baseData) {
        // An empty list returns before the warehouse, step, replacement and parent-entry passes at
        // the end of this method, so callers get no post-processing either.
        if (saveBomStocks.isEmpty()) {
            return;
        }
        // 构造超级bom参数
        JSONArray filterArrayNew = new JSONArray(16);
        // Holds the cache key for each order entry that has a BOM to expand; entries whose BOM id
        // resolves to 0 never get a key, and every later step skips them by finding no key.
        Map<Long, String> orderEntryBomMap = new HashMap<>(16);

        // 生产订单分录与bom的Map
        Map<Long, List<BomBaseData>> orderEntryBaseMap =
                baseData.getOrderEntryBaseMap();

        // Filled by setResData with the BOM entry ids of all returned rows so
        // CreateStockUtils.setBomEntryMapById can load them in one batch.
        Set<Long> bomEntryIdSet = new HashSet<>(16);

        // 存储超级bom返回数据,同种条件的查询只走一次
        Map<String, String> bomResultCacheMap = new HashMap<>(
                saveBomStocks.size());

        // Every stock with a key gets an entry in bomResultCacheMap, possibly with a null or "[]"
        // value, but only keys whose cached value was empty or "[]" add their JSON parameters to
        // filterArrayNew. getBOMId, called inside, may already add entries for stocks that use
        // process-material rows.
        setQueryData(filterArrayNew, orderEntryBomMap, baseData, saveBomStocks,
                bomResultCacheMap);

        // 如果没有查询到超级bom缓存，则查询获取
        if (filterArrayNew.size() > 0) {

            // 批量方式
            JSONArray result = JSON
                    .parseArray(getQueryDataResMulType(filterArrayNew.toString()));
            // Only the first element of the batch response is inspected for a failure flag.
            JSONObject object = result == null || result.isEmpty() ? null : (JSONObject) result.get(0);
            // A "success" value of "false", in any letter case, aborts the whole batch, logging
            // the service message and raising it as a KDBizException.
            if (object != null
                    && StringUtils.equalsIgnoreCase("false", object.getString("success"))) {
                String errorInfo = object.getString("msg");
                logger.info("-------------BomExpad error:" + errorInfo);
                throw new KDBizException(new ErrorCode("bomexpanderror", errorInfo));
            } else if (result != null && result.toString().indexOf("true") >= 0) {
                addCacheToBomResultMap(saveBomStocks, orderEntryBomMap, bomResultCacheMap);
            }
        }

        // The map also holds keys whose value is still empty; those pass this check but yield no
        // BomBaseData in setBbdList.
        if (!bomResultCacheMap.isEmpty()) {
            // 根据超级bom返回数据构造业务数据
            setResData(orderEntryBaseMap, bomEntryIdSet, baseData, saveBomStocks,
                    orderEntryBomMap, bomResultCacheMap);
            // Stores the map that setResData filled so later helpers reading
            // baseData.getOrderEntryBaseMap, such as setBOMBaseData, see the expansion rows.
            baseData.setOrderEntryBaseMap(orderEntryBaseMap);
            // Loads the BOM entry objects for the collected ids into baseData; the map read next
            // depends on this call having run.
            CreateStockUtils.setBomEntryMapById(bomEntryIdSet, baseData);

            // Only the BOM entries loaded for this batch are used to prefetch material data below.
            Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
            if (!bomEntryMap.isEmpty() && !saveBomStocks.isEmpty()) {
                List<DynamicObject> bomEntrys = new ArrayList<>(16);
                for (Map.Entry<Long, DynamicObject> m : bomEntryMap
                        .entrySet()) {
                    bomEntrys.add(m.getValue());
                }

                // Gathers the distinct production organisations of all stocks, because material
                // production info, plan info and wastage formulas are cached per organisation and
                // material.
                Set<Long> ordIds = new HashSet<>(16);
                for (DynamicObject saveBomStock : saveBomStocks) {
                    DynamicObject org =
                            saveBomStock.getDynamicObject("org");
                    if (org != null) {
                        Long orgId = (Long) org.getPkValue();
                        ordIds.add(orgId);
                    }
                }
                // Must run before the creation loop, since createAndSetStockEntryValueByBom reads
                // baseData.getOrgMaterialMftInfo and getOrgMasterWast for each component.
                setBOMBaseData(bomEntrys, baseData, ordIds);
            }

            // Second pass: each stock gets one entry per expanded component, and any unusable
            // components are collected into one message per stock.
            for (DynamicObject saveBomStock : saveBomStocks) {
                StringBuilder errInfo = new StringBuilder(200);
                // Returns 0 when the stock has no order entry; then bbdList is null and the stock
                // gets no components.
                Long orderEntryId = getOrderEntryIdByStock(saveBomStock);

                DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
                DynamicObject orderEntry =
                        baseData.getOrderEntry(orderEntryId);

                List<BomBaseData> bbdList =
                        orderEntryBaseMap.get(orderEntryId);

                if (bbdList != null) {
                    StringBuilder materialName = new StringBuilder();
                    List<String> materialNameList = new ArrayList<>(16);
                    // The transaction type may be stored as an object or as an id;
                    // getTransactionType resolves both forms.
                    DynamicObject transactproduct = getTransactionType(baseData, saveBomStock);
                    // Decides for the whole stock whether jump-level components are kept.
                    boolean showJump = isShowJump(transactproduct);
                    for (BomBaseData bbd : bbdList) {
                        Long bomEntryId = bbd.getBomEntryId();
                        DynamicObject bomEntry = bomEntryMap.get(bomEntryId);
                        // Jump-level rows are skipped unless the transaction type allows them, and
                        // rows whose BOM entry was not loaded are skipped silently.
                        if ((!showJump && bbd.getIsJump()) || bomEntry == null) {
                            continue;
                        }
                        String res = createAndSetStockEntryValueByBom(order,
                                orderEntry, saveBomStock, baseData, bomEntry, null, bbd);
                        // createAndSetStockEntryValueByBom returns "0" after adding an entry; any
                        // other text is a "number,name" pair for a component without usable
                        // production info, and it is gathered for the error message.
                        if (!"0".equals(res) && !"1".equals(res)) {
                            materialNameList.add(res);
                        }
                    }
                    // Joins the collected names as bracketed items separated by commas; an empty
                    // list leaves the builder empty so no message is built.
                    appendErrInfo(materialNameList, materialName);
                    if (materialName.length() > 0) {
                        appendErrInfoOrder(materialName, orderEntry, order, errInfo);
                    }
                }

                // The error is recorded only when some component failed, which happens after the
                // other components of the same stock have already been added.
                if (!"".equals(errInfo.toString())) {
                    CreateStockUtils.setErr(orderEntryId, baseData,
                            errInfo.toString(), saveBomStock);
                }
            }
        }
        // The post-processing steps run in this order for every stock, including stocks that got
        // no new entries here.
        CreateStockUtils.setStockWareHouse(saveBomStocks, baseData);
        CreateStockUtils.setIsStep(saveBomStocks);
        MPDMMftGenStocksUtils.updateRepPid(saveBomStocks);
        // Runs last because it reads the material, parentmaterial and sourcetype values that
        // createAndSetStockEntryValueByBom wrote on each entry.
        setPStockEntryId(saveBomStocks);
    }

    /**
     * Overwrites the value for each stock's key with the current distributed-cache content,
     * replacing the empty value stored by setQueryData; stocks without a key are skipped.
     */
    private static void addCacheToBomResultMap(List<DynamicObject> saveBomStocks,
            Map<Long, String> orderEntryBomMap, Map<String, String> bomResultMap) {
        for (DynamicObject saveBomStock : saveBomStocks) {
            Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
            String resStr = orderEntryBomMap.get(orderEntryId);
            if (StringUtils.isEmpty(resStr)) {
                continue;
            }
            bomResultMap.put(resStr, getCacheValue(resStr));
        }
    }

    /**
     * Reads one expansion result from the distributed sessionless cache region named by
     * BO_MFT_BOMSEARCH, keyed by the string from getMulBomFilterStr; the value is cast to String.
     */
    private static String getCacheValue(String resStr) {

        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(BO_MFT_BOMSEARCH);
        return (String) cache.get(resStr);
    }

    /**
     * 查询超级BOM接口
     *
     * @param filterStr
     *            查询条件
     * @return bom数据结果
     */
    public static String getQueryDataRes(String filterStr) {
        // An empty filter or an empty JSON array returns "" without calling the service.
        if ("".equals(filterStr) || "[]".equals(filterStr)) {
            return "";
        }

        Long startdate = System.currentTimeMillis();
        logger.info("调用微服务（allLevelForwardSearch）获取BOM数据开始,传入参数：" + filterStr);

        // Calls allLevelForwardSearch on the pdm BOMSearchService and returns its raw string;
        // parameters, elapsed time and the full result are logged at info level without a level
        // check.
        String bomResult = (String) DispatchServiceHelper
                .invokeBizService("mmc", "pdm", "BOMSearchService",
                        "allLevelForwardSearch", new Object[] {filterStr});

        Long enddate = System.currentTimeMillis() - startdate;
        logger.info("生成组件清单：调用微服务（allLevelForwardSearch）获取BOM数据结束--------------"
                + "cost:" + enddate + "ms");
        logger.info("调用微服务（allLevelForwardSearch）获取BOM result--------------:" + bomResult);
        return bomResult;
    }

    /**
     * 查询超级BOM接口结果集处理成重复bom处理，对外
     *
     * @param filterStr
     *            查询条件
     * @return String
     */
    public static String getQueryDataResMulType(String filterStr) {
        // Same short-circuit as getQueryDataRes: "" or "[]" yields "" and no remote call.
        if ("".equals(filterStr) || "[]".equals(filterStr)) {
            return "";
        }

        Long startdate = System.currentTimeMillis();
        // Reads the log level once, so the timing and the potentially large result string are only
        // built when info logging is on.
        boolean isInfo = logger.isInfoEnabled();

        if (isInfo) {
            logger.info("调用微服务（bomExpandForMulType）获取BOM数据开始,传入参数：" + filterStr);
        }
        // Calls bomExpandForMulType on the pdm BOMSearchService; expandBomStocks uses this variant
        // and passes the whole batch as one JSON array string.
        String bomResult = (String) DispatchServiceHelper
                .invokeBizService("mmc", "pdm", "BOMSearchService",
                        "bomExpandForMulType", new Object[] {filterStr});

        if (isInfo) {
            Long enddate = System.currentTimeMillis() - startdate;
            logger.info("生成组件清单：调用微服务（bomExpandForMulType）获取BOM数据结束--------------"
                    + "cost:" + enddate + "ms");
            logger.info("调用微服务（bomExpandForMulType）获取BOM result--------------:" + bomResult);
        }

        return bomResult;
    }

    /**
     * 根据BOM展开结果设置bomBaseData
     *
     * @param orderEntryBaseMap
     *            出参
     * @param bomEntryIdSet
     *            出参
     * @param baseData
     *            数据缓存
     * @param saveBomStocks
     *            取值
     * @param orderEntryBomMap
     *            取值
     * @param bomResultCacheMap
     *            取值
     */
    private static void setResData(Map<Long, List<BomBaseData>> orderEntryBaseMap,
            Set<Long> bomEntryIdSet, OrderBaseData baseData,
            List<DynamicObject> saveBomStocks,
            Map<Long, String> orderEntryBomMap,
            Map<String, String> bomResultCacheMap) {
        // Turns each stock's cached expansion string into BomBaseData rows, keyed by order entry
        // id.
        for (DynamicObject saveBomStock : saveBomStocks) {
            Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
            String resStr = orderEntryBomMap.get(orderEntryId);
            if (StringUtils.isEmpty(resStr)) {
                continue;
            }
            // Each component row is stamped with the stock's production organisation id, read from
            // the stock's org field.
            Long productOrgId = saveBomStock.getDynamicObject("org").getLong("id");
            setBbdList(resStr, bomEntryIdSet, orderEntryBaseMap,
                    orderEntryId, bomResultCacheMap, productOrgId);
        }
    }

    private static void setBbdList(String resStr, Set<Long> bomEntryIdSet,
            Map<Long, List<BomBaseData>> orderEntryBaseMap, Long orderEntryId,
            Map<String, String> bomResultCacheMap, Long productOrgId) {
        // A key with no cached content is skipped, so that order entry gets no list and no
        // components.
        String res = bomResultCacheMap.get(resStr);
        if (StringUtils.isEmpty(res)) {
            return;
        }

        if (logger.isInfoEnabled()) {
            logger.info("调用微服务获取BOM resStr = " + resStr + ",res--------------:" + res);
        }
        // The cached value is a JSON array of component rows, one per BOM entry returned by the
        // expansion.
        JSONArray resArray = JSONArray.parseArray(res);
        List<BomBaseData> bbdList = new ArrayList<>(10);

        if (resArray != null) {
            logger.info("调用微服务获取BOM resStr = " + resStr + ",res.size--------------:"
                    + resArray.size());

            for (int i = 0; i < resArray.size(); i++) {
                JSONObject resJson = (JSONObject) resArray.get(i);
                // Adds the organisation id to the parsed row before it is converted.
                resJson.put("productOrgId", productOrgId);
                bbdList.add(getBomBaseData(resJson));
                bomEntryIdSet.add(resJson.getLong("entry_Id"));
            }
            // One list per order entry; a later stock with the same order entry replaces the
            // earlier list.
            orderEntryBaseMap.put(orderEntryId, bbdList);
        }
    }

    /**
     * Accepts the order entry field either as a DynamicObject, using its primary key, or as a raw
     * value; NumberUtils.toLong turns unparseable text into 0, so "123" gives 123, "abc" gives 0,
     * and a missing field gives 0.
     */
    public static Long getOrderEntryIdByStock(DynamicObject saveBomStock) {
        Object orderEntryObj = saveBomStock.get("orderentryid");
        if (orderEntryObj != null) {
            Object newObj = orderEntryObj instanceof DynamicObject
                    ? ((DynamicObject) orderEntryObj).getPkValue()
                    : orderEntryObj;
            return NumberUtils.toLong(newObj.toString());
        }
        return 0L;
    }

    /**
     * 获取 BomBaseData
     * 
     * @param resJson
     *            JSON
     */
    public static BomBaseData getBomBaseData(JSONObject resJson) {
        // Maps one expansion row to BomBaseData: entry_Id and id give the BOM entry and BOM, and
        // the entry quantity fields give type, numerator and denominator.
        BomBaseData bbd = new BomBaseData();
        bbd.setBomEntryId(resJson.getLong("entry_Id"));
        bbd.setBomId(resJson.getLong("id"));
        bbd.setQtydenominator(resJson.get("entryqtydenominator"));
        bbd.setQtynumerator(resJson.get("entryunitqty"));
        bbd.setQtytype(resJson.get("entryqtytype"));
        bbd.setMaterilID(resJson.getLong("entrymaterialId"));
        // Only a String "true" matches here; it forces quantity type "B" regardless of
        // entryqtytype.
        if ("true".equals(resJson.get("issolid"))) {
            bbd.setQtytype("B");
        }
        bbd.setScraprate(resJson.get("entryscraprate"));
        bbd.setFixscrap(resJson.get("entryfixscrap"));
        // The value is cast to Boolean, so this field must arrive as a JSON boolean whenever
        // present.
        if (resJson.get("entryisjumplevel") != null) {
            bbd.setIsJump((Boolean) resJson.get("entryisjumplevel"));
        }
        if (resJson.get("materialInfo") != null) {
            bbd.setPMaterial(Long.parseLong(resJson.get("materialInfo").toString()));
        }

        // A non-zero work quantity replaces entryunitqty as the numerator; for example "2.5" gives
        // numerator 2.5, while "0" keeps the BOM quantity.
        if (resJson.get("workentryqty") != null) {
            BigDecimal workEntryQty = new BigDecimal(resJson.get("workentryqty").toString());
            if (workEntryQty.compareTo(BigDecimal.ZERO) != 0) {
                bbd.setQtynumerator(workEntryQty);
            }
        }

        // Work centre and work station are parsed from their text forms and stay unset when
        // absent.
        if (resJson.get("workcenter") != null) {
            bbd.setWorkCenterId(Long.parseLong(resJson.get("workcenter").toString()));
        }
        if (resJson.get("workstation") != null) {
            bbd.setWorkStationId(Long.parseLong(resJson.get("workstation").toString()));
        }

        // Uses containsKey rather than a null check, so whenever entryConfigCode is present it
        // must hold a value that parses as a long.
        if (resJson.containsKey("entryConfigCode")) {
            bbd.setConfigedCodeId(Long.parseLong(resJson.get("entryConfigCode").toString()));
        }
        return bbd;
    }

    /**
     * 设置查询数据，无bom的分录跳过
     *
     * @param filterArrayNew
     *            出参，需要查询的参数
     * @param orderEntryBomMap
     *            出参
     * @param bomResultCacheMap
     *            出参
     */
    private static void setQueryData(JSONArray filterArrayNew,
            Map<Long, String> orderEntryBomMap, OrderBaseData baseData,
            List<DynamicObject> saveBomStocks,
            Map<String, String> bomResultCacheMap) {
        // 获取到工序计划ID
        long startWorkPlanIDMap = System.currentTimeMillis();
        // Work-plan ids for all stocks are fetched in one query before the loop, then passed to
        // getBOMId for the process-material lookup.
        Map<String, Long> workPlanIDMap = getWorkPlanIDMap(saveBomStocks, baseData);
        logger.info("查询工单对应的工序计划的ID耗时--------------" + (System.currentTimeMillis() - startWorkPlanIDMap));
        for (DynamicObject saveBomStock : saveBomStocks) {
            // The stock's entity name is handed to getBOMId together with the order.
            String stockname = saveBomStock.getDataEntityType().getName();
            Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
            DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
            DynamicObject orderEntry =
                    baseData.getOrderEntry(orderEntryId);

            // Returns 0 both when the order entry has no BOM and when the process-material path
            // already built the stock's entries; either way the stock takes no part in super-BOM
            // expansion.
            Long bomId = getBOMId(order, orderEntry, saveBomStock, stockname, baseData,
                    workPlanIDMap);
            if (bomId == 0) {
                continue;
            }
            // The version id is always passed as 0 from here.
            HashMap<String, Object> paramMap =
                    getParamsMap(baseData, saveBomStock, order, orderEntry, bomId, 0L);
            JSONObject jsonParams = getMulBOMJsonObjectParam(paramMap);
            // The cache key covers only bomId, configcode, num, searchDate and showtype of the
            // JSON parameters.
            String resStr = getMulBomFilterStr(jsonParams);
            String res = getCacheValue(resStr);
            // A cache miss or a cached empty array both cause the query to be sent; the stored
            // value is kept as-is and refreshed later by addCacheToBomResultMap.
            if (StringUtils.isEmpty(res) || "[]".equals(res)) {
                filterArrayNew.add(jsonParams);
            }
            bomResultCacheMap.put(resStr, res);
            orderEntryBomMap.put(orderEntryId, resStr);
        }
    }

    /**
     * Material and organisation come from different places by order type: for pm_om_purorderbill
     * from the entry's material master and requesting org, for pom_mftorder and om_mftorder from
     * the entry material and the order org; any other type leaves material 0 and org 0.
     */
    private static HashMap<String, Object> getParamsMap(OrderBaseData baseData,
            DynamicObject saveBomStock, DynamicObject order,
            DynamicObject orderEntry, Long bomId, Long versionId) {
        String orderName = order.getDataEntityType().getName();

        DynamicObject material = null;
        Long orgId = 0L;
        if (ORDER_ENTITY_NAME_POM.equals(orderName)) {
            material = orderEntry.getDynamicObject(ORDERENTRY_MATERIALMASTERID);
            orgId = getPkid(orderEntry.get(ORDERENTRY_ENTRYREQORG));
        } else if (MFT_ENTITY_NAME.equals(orderName)
                || ORDER_ENTITY_NAME_IMPORT.equals(orderName)) {
            material = orderEntry.getDynamicObject(ORDERENTRY_MATERIEL);
            orgId = getPkid(order.get(MFT_ORG));
        }

        Long masterid = material == null ? 0L : material.getLong("id");
        // A time set on baseData overrides every order entry's own expandbomtime.
        Date expandtime = Objects.isNull(baseData.getExpendBomTime())
                ? orderEntry.getDate(ORDERENTRY_EXPENDBOMTIME)
                : baseData.getExpendBomTime();
        DynamicObject configedCode =
                orderEntry.getDynamicObject(MFT_CONFIGUREDCODE);
        Long configCodeId = configedCode == null ? 0L : configedCode.getLong("id");
        BigDecimal num = orderEntry.getBigDecimal(ORDERENTRY_QTY);

        // The transaction type passed on decides the expansion configuration in
        // getParamsMapByValue.
        DynamicObject transactproduct = getTransactionType(baseData, saveBomStock);

        return getParamsMapByValue(bomId, masterid, expandtime, configCodeId, transactproduct,
                orgId, num);

    }

    /**
     * 构造超级BOM展开的传入参数
     * 
     * @param bomId
     * @param masterid
     * @param expandtime
     * @param configCodeId
     * @param transactproduct
     * @param orgId
     * @param num
     * @return
     */
    public static HashMap<String, Object> getParamsMapByValue(Long bomId, Long masterid,
            Date expandtime,
            Long configCodeId, DynamicObject transactproduct, Long orgId, BigDecimal num) {
        // 构造超级bom传入参数
        HashMap<String, Object> paramMap = new HashMap<>(10);
        // bomId is omitted for null or 0, so the expansion then relies on materialid alone.
        if (bomId != null && !bomId.equals(0L)) {
            paramMap.put("bomId", bomId);
        }
        paramMap.put("materialid", masterid);
        paramMap.put("searchDate", expandtime);
        paramMap.put("configcode", configCodeId);
        // A transaction type without a BOM expansion configuration stops the run with a
        // KDBizException; no transaction type at all is allowed and sends expandConfig 0.
        if (transactproduct != null && transactproduct.getDynamicObject(TRAN_BOMEXPANDCONFIG) == null) {
            throw new KDBizException(ResManager.loadKDString("事务类型上面的【BOM展开定义】字段值为空，请检查数据。",
                    "CreateStockByBomUtils_7", "bd-mpdm-common",
                    new Object[0]));
        }
        paramMap.put("expandConfig",
                transactproduct == null ? Long.valueOf(0)
                        : transactproduct.getDynamicObject(TRAN_BOMEXPANDCONFIG)
                                .getPkValue());
        paramMap.put("org", orgId);
        paramMap.put("num", num);
        // purexpand, model and showtype are fixed for every query built here, and showtype "E"
        // also ends up in the cache key.
        paramMap.put("purexpand", false);
        paramMap.put(CJCONSTS_BO_MODEL, CJCONSTS_BO_POM);
        paramMap.put("showtype", "E");
        return paramMap;
    }

    /**
     * 生成缓存KEY，超级BOM展开需要根据条件去缓存里查找是否已展开过
     *
     * @param bomId
     *            bomId
     * @param qty
     *            数量
     * @param expandtime
     *            展开时间
     * @return
     */
    public static String getBomFilterStrType(Long bomId, BigDecimal qty, Date expandtime,
            String type, Long routeId) {
        // Example: bomId 5, qty 10, type "W", route 7 gives "5-10-<date>-W-7", where <date> is a
        // yyyy-MM-dd text or a millisecond count depending on the system switch read in
        // getBomFilterStrNew.
        return getBomFilterStrNew(bomId, qty, expandtime) + "-" + type + "-" + routeId;
    }

    /**
     * 新超级BOM接口获取缓存结果
     *
     * @param jsonParams
     *
     * @return String
     */
    public static String getMulBomFilterStr(JSONObject jsonParams) {
        // A null parameter object yields an empty key.
        if (jsonParams == null) {
            return "";
        }
        // Missing bomId, configcode or num become empty segments, e.g. no bomId with configcode 3
        // and num 10 gives a key beginning "-3-10-".
        String bomId = jsonParams.get("bomId") == null ? ""
                : jsonParams.getString("bomId");
        // Without a searchDate the current time is used, so in millisecond mode such a key differs
        // on every call and never hits the cache.
        Date expandtime = jsonParams.get("searchDate") == null ? new Date()
                : jsonParams.getDate("searchDate");
        String configedCodeId = jsonParams.get("configcode") == null ? ""
                : jsonParams.getString("configcode");
        String qty = jsonParams.get("num") == null ? ""
                : jsonParams.getString("num");
        String showtype = (String) jsonParams.get("showtype");
        // The system switch decides key precision: off keys by calendar day so all expansions on
        // one day share a key, on keys by exact millisecond.
        boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();

        if (!isBomExpandTime) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Key layout is bomId-configcode-num-date-showtype; materialid, org and expandConfig
            // are not part of it, so queries differing only in those share one cached result.
            return bomId + "-" + configedCodeId + "-" + qty + "-" + sdf.format(expandtime) + "-"
                    + showtype;
        } else {
            return bomId + "-" + configedCodeId + "-" + qty + "-" + expandtime.getTime() + "-"
                    + showtype;
        }
    }

    /**
     * 生成缓存KEY，超级BOM展开需要根据条件去缓存里查找是否已展开过
     *
     * @param bomId
     *            bomId
     * @param qty
     *            数量
     * @param expandtime
     *            展开时间
     * @return
     */
    public static String getBomFilterStr(Long bomId, BigDecimal qty, Date expandtime) {
        // Fixed type "D" and route 0 make this key match getBomFilterJson, which also sets type
        // "D" and route 0.
        return getBomFilterStrNew(bomId, qty, expandtime) + "-D-" + 0L;
    }

    /**
     * 生成缓存KEY，超级BOM展开需要根据条件去缓存里查找是否已展开过
     *
     * @param bomId
     *            bomId
     * @param qty
     *            数量
     * @param expandtime
     *            展开时间
     * @return
     */
    public static String getBomFilterStrNew(Long bomId, BigDecimal qty, Date expandtime) {
        // Same precision switch as getMulBomFilterStr: day text when off, epoch milliseconds when
        // on.
        boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();

        if (!isBomExpandTime) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return bomId + "-" + qty + "-" + sdf.format(expandtime);
        }
        return bomId + "-" + qty + "-" + expandtime.getTime();
    }

    /**
     * 根据取工序领用配置获取Promater判断是否创建组件清单
     * 
     * @param order
     *            order
     * @param orderEntry
     *            orderEntry
     * @param saveBomStock
     *            saveBomStock
     * @param stockname
     *            stockname
     * @param baseData
     *            baseData
     */
    private static Long getBOMId(DynamicObject order, DynamicObject orderEntry,
            DynamicObject saveBomStock, String stockname, OrderBaseData baseData,
            Map<String, Long> workPlanIDMap) {
        // The BOM id is kept as text so both field shapes can be handled and converted at the end
        // by NumberUtils.toLong.
        String orderName = order.getDataEntityType().getName();
        String bomId = "0";
        List<Promater> resultList = null;
        if (ORDER_ENTITY_NAME_POM.equals(orderName)) {
            // For pm_om_purorderbill the bomid field value is used through its text form directly.
            bomId = orderEntry.get(ORDERENTRY_BOMID).toString();
        } else if (MFT_ENTITY_NAME.equals(orderName)
                || ORDER_ENTITY_NAME_IMPORT.equals(orderName)
                || ORDER_ENTITY_NAME_PROP.equals(orderName)) {
            // For the three other order types the bomid field is a reference; an empty reference
            // yields "", which converts to 0 at the end.
            bomId = orderEntry.get(ORDERENTRY_BOMID) == null ? ""
                    : orderEntry.getDynamicObject(ORDERENTRY_BOMID).getPkValue()
                            .toString();
            DynamicObject transactproduct = saveBomStock.getDynamicObject(ENTRY_ENTITY_TRANSTYPE);
            // Process-material rows are skipped only when a transaction type exists and has
            // isprocedure off; a stock without a transaction type still looks them up.
            if (transactproduct != null && !transactproduct.getBoolean(TRAN_ISPROCEDURE)) {
                resultList = null;
                logger.info("没有启用工序管理不取工序物料分配。");
            } else {
                // MPDMMftGenStocksUtils.getPromaterResult receives the work-plan map built by
                // getWorkPlanIDMap.
                resultList = MPDMMftGenStocksUtils.getPromaterResult(orderEntry, bomId, workPlanIDMap);
                logger.info("取工序物料分配。");
            }
        }
        // When process-material rows exist the stock's entries are built here from those rows, and
        // the method returns 0 so the stock is not expanded again through the super-BOM service.
        if (resultList != null && !resultList.isEmpty()) {
            StringBuilder materialName = new StringBuilder();
            List<String> materialNameList = new ArrayList<>(16);
            List<DynamicObject> bomEntrys = new ArrayList<>(16);

            // 设置bom基础数据，提高效率
            for (int i = 0; i < resultList.size(); i++) {
                Promater promater = resultList.get(i);
                bomEntrys.add(promater.getBomEntry());
                Map<Long, DynamicObject> bomEntryMap =
                        baseData.getBomEntryMap();
                DynamicObject bomEntry = promater.getBomEntry();
                if (bomEntry != null) {
                    bomEntryMap.put((Long) bomEntry.getPkValue(),
                            bomEntry);
                }
            }
            // Loads material production info for this stock's organisation before
            // createAndSetStockEntryValueByBom reads it.
            setBOMBaseData(bomEntrys, baseData, saveBomStock);

            for (int i = 0; i < resultList.size(); i++) {
                Promater promater = resultList.get(i);
                // Passes the Promater and no BomBaseData, so quantity fields, operation number and
                // work centre come from the BOM entry and the Promater row.
                String res = createAndSetStockEntryValueByBom(order,
                        orderEntry, saveBomStock, baseData,
                        promater.getBomEntry(), promater, null);
                if (!"0".equals(res) && !"1".equals(res)) {
                    materialNameList.add(res);
                }
            }

            // 拼接例如配件已设置停用错误数据,并记录
            appendErrInfo(materialNameList, materialName);
            StringBuilder errInfo = new StringBuilder();
            if (materialName.length() > 0) {
                appendErrInfoOrder(materialName, orderEntry, order, errInfo);
            }
            if (!"".equals(errInfo.toString())) {
                Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
                CreateStockUtils.setErr(orderEntryId, baseData,
                        errInfo.toString(), saveBomStock);
            }
            // 0 tells setQueryData to skip this stock for super-BOM expansion.
            return 0L;
        }
        // Example: "1001" becomes 1001, while "" or "0" becomes 0 and the stock is skipped.
        return NumberUtils.toLong(bomId);
    }

    /**
     * Adds one stock entry for a single BOM component and returns "0"; when the component has no
     * usable production info it adds nothing and returns "number,name" of the material instead,
     * and it throws when the stock has no org or the component has no material id.
     */
    private static String createAndSetStockEntryValueByBom(DynamicObject order,
            DynamicObject orderEntry, DynamicObject saveBomStock,
            OrderBaseData baseData, DynamicObject bomEntry, Promater promater,
            BomBaseData bbd) {

        String stockName = saveBomStock.getDataEntityType().getName();
        // The production organisation is mandatory because all material lookups below are keyed by
        // it.
        DynamicObject org = saveBomStock.getDynamicObject(ENTRY_ORG);
        if (org == null) {
            String seq = orderEntry.getString(ORDERENTRY_SEQ);
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString(
                                    "工单（编号：%1$s；行号：%2$s）生成的组件清单，“生产组织”为空。",
                                    "CreateStockByBomUtils_2",
                                    "bd-mpdm-common", new Object[0]),
                            order.getString(CJCONSTS_BO_FORM_BILLNO), seq));
        }

        Long orgId = (Long) org.getPkValue();

        // When this lookup finds nothing, only diagnostics are logged; the decision whether to
        // skip the component is taken by the usability check further down.
        DynamicObject entrymaterial =
                getMaterialMftFromBom(bomEntry, bbd, baseData, orgId);
        if (entrymaterial == null) {
            logger.info(
                    "找不到物料生产信息：可能是超级BOM未配置物料生产信息,BOM分录的ID=" + bomEntry.getPkValue().toString());
            DynamicObject dataCacheByMaterialID;
            String bomNumber = ((DynamicObject) bomEntry.getParent()).getString(CJCONSTS_BO_FORM_NUMBER);
            // getMaterialId prefers the BOM entry's material master and falls back to the
            // expansion row's material id.
            Long masterId = getMaterialId(bomEntry, bbd);
            if (masterId == null || masterId.equals(0L)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("BOM“%1$s”的分录存在物料生产信息为空的数据，请核查。",
                                "CreateStockByBomUtils_3",
                                "bd-mpdm-common", new Object[0]),
                        bomNumber));
            }
            // The logged marker is "0" when nothing is found, "1" when the object has no primary
            // key, otherwise its primary key.
            DynamicObject materialmftInfo =
                    baseData.getOrgMaterialMftInfo(orgId, masterId);
            String materialmftInfoStr = "";
            if (materialmftInfo == null) {
                materialmftInfoStr = "0";
            } else if (materialmftInfo.getPkValue() == null) {
                materialmftInfoStr = "1";
            } else {
                materialmftInfoStr = materialmftInfo.getPkValue().toString();
            }
            logger.info("找不到物料生产信息：可能是超级BOM未配置物料生产信息," + materialmftInfoStr);
            // A direct query by material and organisation is run only to log its outcome with the
            // same "0"/"1"/primary-key markers.
            dataCacheByMaterialID =
                    MaterialMftQueryHelper.getDataCacheByMaterialID(masterId, orgId, null);
            String dataCacheByMaterialIDStr = "";
            if (dataCacheByMaterialID == null) {
                dataCacheByMaterialIDStr = "0";
            } else if (dataCacheByMaterialID.getPkValue() == null) {
                dataCacheByMaterialIDStr = "1";
            } else {
                dataCacheByMaterialIDStr = dataCacheByMaterialID.getPkValue().toString();
            }
            logger.info("找不到物料生产信息：可能是超级BOM未配置物料生产信息,重新查询结果" + dataCacheByMaterialIDStr);
        }
        Long masterid = getMaterialId(bomEntry, bbd);
        DynamicObject materialmftInfo =
                baseData.getOrgMaterialMftInfo(orgId, masterid);
        // A component is usable only when its production info exists, has enable set and status
        // "C"; otherwise the material's number and name are returned for the error message.
        if (materialmftInfo == null || !materialmftInfo.getBoolean("enable")
                || !"C".equalsIgnoreCase(materialmftInfo.getString("status"))) {
            DynamicObject material =
                    MaterialQueryHelper.getDataCacheByID(masterid);

            logger.info("找不到物料生产信息：:" + material.getPkValue().toString());
            return material.getString("number") + "," + material.getString("name");
        }

        // The entry is appended only after the usability check, so a failing component leaves the
        // stock's collection unchanged.
        DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject stockEntry = stockEntrys.addNew();

        String orderName = order.getDataEntityType().getName();

        DynamicObject transactproduct =
                CreateStockUtils.getTran(saveBomStock, stockName, baseData);

        stockEntry.set("leadtime", bomEntry.get(BOM_ENTRYLEADTIME));
        // A non-zero configured code from the expansion row wins over the BOM entry's own
        // configured code.
        if (bbd != null && bbd.getConfigedCodeId() != null
                && !bbd.getConfigedCodeId().equals(0L)) {
            stockEntry.set("entryconfiguredcode", bbd.getConfigedCodeId());
        } else {
            stockEntry.set("entryconfiguredcode", bomEntry.get(BOM_ENTRYCONFIGUREDCODE));
        }

        // Example: a lead time of 3 gives a demand date 3 days after the entry's delivery date; -2
        // gives 2 days before, and 2.7 is truncated to 2 by intValue.
        if (ORDER_ENTITY_NAME_POM.equals(orderName)) {
            BigDecimal leadtime = bomEntry.getBigDecimal(BOM_ENTRYLEADTIME);
            Calendar c = Calendar.getInstance();
            c.setTime(orderEntry.getDate(ORDERENTRY_DEVILIERDATE));
            c.add(Calendar.DAY_OF_MONTH, leadtime.intValue());
            stockEntry.set("demanddate", c.getTime());
        } else if (MFT_ENTITY_NAME.equals(orderName)
                || ORDER_ENTITY_NAME_IMPORT.equals(orderName)
                || ORDER_ENTITY_NAME_PROP.equals(orderName)) {
            // For the other order types the demand date is the planned start plus lead time,
            // capped at the planned end by getDemandDate.
            Date planbegintime = orderEntry.getDate(ORDERENTRY_PLANBEGINTIME);
            // 计划完工日期
            Date planendtime = orderEntry.getDate(ORDERENTRY_PLANENDTIME);
            stockEntry.set("demanddate",
                    getDemandDate(org, planbegintime, stockEntry, planendtime));
        }

        // Defaults used when the stock has no transaction type: loss not considered, material
        // source "A", no backflush time.
        boolean isconsiderloss = false;
        String materialsource = "A";
        Object backflushtime = null;

        if (transactproduct != null) {
            isconsiderloss = transactproduct.getBoolean(TRAN_ISCONSIDERLOSS);
            // 取出事务类型上物料来源字段值。
            materialsource = transactproduct.getString(TRAN_MATERIALSOURCE);
            backflushtime = transactproduct.get(TRAN_BACKFLUSHTIME);
        }

        stockEntry.set("isbomextend", Boolean.TRUE);

        DynamicObject entryunit = MPDMMftGenStocksUtils.getEntryUnit(bomEntry, materialmftInfo);

        stockEntry.set("materialunitid", entryunit);
        stockEntry.set("materialid", materialmftInfo);
        stockEntry.set("materielmasterid", masterid);
        stockEntry.set("useratio", 0);
        // Replacement components start with use ratio 0 and pid 1; only non-replacement components
        // get 100 and pid 0.
        stockEntry.set("pid", 1L);
        // 非替代料的使用比例为100
        if (!bomEntry.getBoolean(BOM_ENTRYISREPLACE)) {
            stockEntry.set("useratio", 100);
            stockEntry.set("pid", 0L);
        }

        // 分配工序物料
        if (promater != null) {
            stockEntry.set("qtytype", bomEntry.getString(BOM_ENTRYQTYTYPE));
            stockEntry.set("qtynumerator", bomEntry.get(BOM_ENTRYQTYNUMERATOR));
            stockEntry.set("qtydenominator", bomEntry.get(BOM_ENTRYQTYDENOMINATOR));
            stockEntry.set("fixscrap", bomEntry.get(BOM_ENTRYFIXSCRAP));
            stockEntry.set("scraprate", bomEntry.get(BOM_ENTRYSCRAPRATE));
        } else {
            setQtyType(stockEntry, baseData,
                    (Long) orderEntry.getPkValue(), (Long) bomEntry.getPkValue(), bbd);
        }

        // 获取标准用量
        stockEntry.set("standqty", MPDMMftGenStocksUtils.getStandQty(bomEntry, orderEntry, stockEntry));
        // 取损耗率公式
        String wastagerateformula = "B";
        String orgMasterWast = baseData.getOrgMasterWast(orgId, masterid);
        if (orgMasterWast != null) {
            wastagerateformula = orgMasterWast;
        } else if (!isconsiderloss) {
            wastagerateformula = "";
        }
        stockEntry.set(CJCONSTS_SL_ENTRY_WASTAGERATEFORMULA, wastagerateformula);

        // The demand quantity depends on the formula just chosen, so the formula must be set
        // first.
        stockEntry.set("demandqty", MPDMMftGenStocksUtils.getDemandQty(
                bomEntry, isconsiderloss, stockEntry, wastagerateformula));

        stockEntry.set("bomreversion", bomEntry.getDynamicObject(BOM_ENTRYVERSION));
        stockEntry.set("childauxpropertyid", bomEntry.get(BOM_ENTRYAUXPROPERTY));

        stockEntry.set("considerminbatch",
                materialmftInfo.get("considerminbatch"));

        // A missing quota-control flag counts as false.
        Boolean isquotacontrol = materialmftInfo.get("isquotacontrol") == null
                ? false
                : materialmftInfo.getBoolean("isquotacontrol");
        if (isquotacontrol) {
            stockEntry.set("overissuecontrl", "B");
            stockEntry.set("issinhighlimit",
                    materialmftInfo.get("issinhighlimit"));
            // Example: demand 100 with upper limit 5 gives 5/100 = 0.0500 and an upper quantity of
            // 105; lower limit 3 gives 97. The limit ratio is rounded half-up to four decimals, so
            // 1.23456 becomes 0.0123.
            stockEntry.set("extraratioqty", stockEntry.getBigDecimal("demandqty")
                    .multiply(BigDecimal.ONE.add(
                            materialmftInfo.getBigDecimal("issinhighlimit")
                                    .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));
            stockEntry.set("issinlowlimit",
                    materialmftInfo.get("issinlowlimit"));
            stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty")
                    .multiply(BigDecimal.ONE.subtract(
                            materialmftInfo.getBigDecimal("issinlowlimit")
                                    .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));
        } else {
            // Without quota control both upper and lower quantities equal the demand quantity.
            stockEntry.set("overissuecontrl", "A");
            stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
            stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
        }
        stockEntry.set("bomentryid", bomEntry.getPkValue());
        // Sendable and unsent quantities are derived after the demand and limit quantities they
        // depend on.
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
        stockEntry.set("priority", bomEntry.get("reppriority"));
        stockEntry.set("ismainreplace", bomEntry.get("entryisreplaceplanmm"));
        stockEntry.set("replaceplan", bomEntry.get("entryreplaceplan"));

        // Source type "A" makes the entry eligible for parent linking in setPStockEntryId.
        stockEntry.set("sourcetype", "A");
        // The component's owning BOM becomes the child BOM, and that BOM's material becomes
        // parentmaterial, which setPStockEntryId later matches against other entries' materials.
        Object bomParent = bomEntry.getParent();
        if (bomParent != null) {
            DynamicObject chilidBom = (DynamicObject) bomParent;
            if (hasProperties(stockEntry, "childbomid")) {stockEntry.set("childbomid", chilidBom);}
            if (hasProperties(stockEntry, "parentmaterial")) {
                stockEntry.set("parentmaterial",
                        chilidBom.get(BOM_MATERIAL));
            }
        }

        if (bbd != null) {
            // Work station and work centre from the expansion row are written only when non-zero
            // and when the entry type has the field.
            if (!isNullLong(bbd.getWorkStationId()) && hasProperties(stockEntry, "workstation")) {
                stockEntry.set("workstation", bbd.getWorkStationId());
            }
            if (!isNullLong(bbd.getWorkCenterId()) && hasProperties(stockEntry, "oprworkcenter")) {
                stockEntry.set("oprworkcenter", bbd.getWorkCenterId());
            }
        }

        // 事务类型上的物料来源为B时，从物料生产信息上赋值仓库信息，否则从BOM组件上的仓库信息中赋值。
        if ("B".equals(materialsource)) {
            CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, materialmftInfo);
        } else {
            CreateStockUtils.setStockEntryByBomInfoExPandWarehouse(stockEntry, bomEntry);
        }

        // Operation fields are filled only for pom_mftorder and om_mftorder; prop_mftorder entries
        // get a demand date but no operation data here.
        if (MFT_ENTITY_NAME.equals(orderName)
                || ORDER_ENTITY_NAME_IMPORT.equals(orderName)) {
            if (promater != null) {
                stockEntry.set("oprno", promater.getOprno());
                stockEntry.set("processseq", promater.getProcessseq());

                stockEntry.set("machiningtype", promater.getMachiningtype());
                stockEntry.set("workprocedureid", promater.getWorkprocedure());
                stockEntry.set("oprworkcenter", promater.getWorkcenter());
                stockEntry.set("outsupplier", promater.getOutsupply());
                stockEntry.set("workplanid", Long.valueOf(promater.getWorkplanid()));
                stockEntry.set("promaterentryid", Long.valueOf(promater.getPromaterEntryid()));
                stockEntry.set("operationdesc", promater.getOperationdesc());

            } else {
                stockEntry.set("oprno",
                        bomEntry.get(BOM_ENTRYOPERATIONNUMBER));
                stockEntry.set("processseq",
                        bomEntry.get(BOM_ENTRYPROCESSSEQ));
            }
        }

        // A jump-level component is forced to issue mode "C" when the entry type has the
        // jump-level field.
        if (hasProperties(stockEntry, "isjumplevel")) {
            stockEntry.set("isjumplevel", bomEntry.get(BOM_ENTRYISJUMPLEVEL));
            if (stockEntry.getBoolean("isjumplevel")) {
                stockEntry.set("issuemode", "C");
            }
        }

        // Reset to 0 here; the real parent entry id is assigned by setPStockEntryId after all
        // entries exist.
        if (hasProperties(stockEntry, "pstockentryid")) {
            stockEntry.set("pstockentryid", 0L);
        }

        // Backflush time from the transaction type is kept only when the entry's isbackflush
        // value, as set by the warehouse step above, is "B".
        if ("B".equals(stockEntry.get("isbackflush"))) {
            stockEntry.set("backflushtime", backflushtime);
        } else {
            stockEntry.set("backflushtime", null);
        }
        stockEntry.set("supplymode", bomEntry.get(BOM_ENTRYOWNERTYPE));
        stockEntry.set("supplierid", bomEntry.get(BOM_ENTRYOWNER));
        return "0";
    }

    /**
     * 获取字段的值，基础资料取主键，为空时返回"0"
     *
     * @param stockEntry
     *            stockEntry
     * @param keyEntryOutlocation
     *            字段名
     * @return 字段值
     */
    public static String getDymId(DynamicObject stockEntry,
            String keyEntryOutlocation) {
        // Returns the primary key of a reference, the value itself otherwise, and "0" for null or
        // empty text; for example a reference with key 42 gives "42".
        Object keyObj = stockEntry.get(keyEntryOutlocation);
        if (keyObj != null) {
            Object newObj = keyObj instanceof DynamicObject
                    ? ((DynamicObject) keyObj).getPkValue()
                    : keyObj;
            if (StringUtils.isEmpty(newObj.toString())) {
                return "0";
            }
            return newObj.toString();
        }
        return "0";
    }

    /**
     * Loads supply information for one organisation lazily on first request and stores the filled
     * map back on baseData.
     */
    public static Object getSupplyByBaseData(OrderBaseData baseData,
            Long orgfieldId) {
        // 供需信息
        if (baseData.getSupply(orgfieldId) == null) {
            Map<Long, Object> supplyMap = baseData.getSupplyMap();
            Set<Long> supplyOrgIdSet = new HashSet<>(16);
            supplyOrgIdSet.add(orgfieldId);
            CreateStockUtils.getSupplyMap(supplyMap, supplyOrgIdSet);
            baseData.setSupplyMap(supplyMap);
        }
        return baseData.getSupply(orgfieldId);
    }

    /**
     * 按超级BOM展开结果设置用量信息
     * 
     * @param stockEntry
     *            stockEntry
     * @param baseData
     *            baseData
     * @param bomEntryId
     *            bomEntryId
     */
    private static void setQtyType(DynamicObject stockEntry, OrderBaseData baseData,
            Long orderEntryId, Long bomEntryId, BomBaseData bbd) {
        // Only the BomBaseData is used; a null BomBaseData leaves the entry's quantity fields as
        // they were.
        setStockEntryQtyByBomBaseData(stockEntry, bbd);
    }

    /**
     * Copies quantity type, numerator, denominator and scrap from the expansion row, and sets work
     * centre and work station even when they are null or 0.
     */
    public static void setStockEntryQtyByBomBaseData(DynamicObject stockEntry, BomBaseData bbd) {
        if (bbd != null) {
            stockEntry.set(ENTRY_QTYTYPE, bbd.getQtytype());
            stockEntry.set(ENTRY_QTYNUMERATOR, bbd.getQtynumerator());
            stockEntry.set(ENTRY_QTYDENOMINATOR, bbd.getQtydenominator());
            stockEntry.set(ENTRY_FIXSCRAP, bbd.getFixscrap());
            stockEntry.set(ENTRY_SCRAPRATE, bbd.getScraprate());
            if (hasProperties(stockEntry, "oprworkcenter")) {
                stockEntry.set("oprworkcenter", bbd.getWorkCenterId());
            }
            if (hasProperties(stockEntry, "workstation")) {
                stockEntry.set("workstation", bbd.getWorkStationId());
            }
        }
    }

    /**
     * 计算需求日期
     * 
     * @param org
     *            org
     * @param planbegintime
     *            计划开工日期
     * @param stockEntry
     *            stockEntry
     * @param planendtime
     *            计划完工日期
     * @return replanbegintime
     */
    public static Object getDemandDate(DynamicObject org, Date planbegintime,
            DynamicObject stockEntry, Date planendtime) {
        // Example: planned start day D, lead time 5 and planned end D+3 give D+3; a null lead time
        // leaves the planned start unchanged.
        BigDecimal leadtime = stockEntry.getBigDecimal("leadtime");// 提前期
        Calendar c = Calendar.getInstance();
        c.setTime(planbegintime);
        if (leadtime != null) {
            c.add(Calendar.DAY_OF_MONTH, leadtime.intValue());
        }
        Date replanbegintime = c.getTime();
        if (replanbegintime == null) {
            replanbegintime = planbegintime;
        } else {
            if (replanbegintime.after(planendtime)) {// 如果当前计划开工日期加上提前期后的时间晚于计划完工日期，需求日期取计划完工日期。
                replanbegintime = planendtime;
            }
        }
        return replanbegintime;
    }

    /**
     *
     * setBOMBaseData
     *
     * @param bomEntrys
     *            bomEntrys
     * @param baseData
     *            baseData
     */
    private static void setBOMBaseData(List<DynamicObject> bomEntrys, OrderBaseData baseData,
            DynamicObject saveBomStock) {
        // Gathers material master ids from the given BOM entries and from every order entry's
        // expansion rows, then loads production info, plan info and wastage formulas for this
        // stock's organisation.
        DynamicObject org =
                saveBomStock.getDynamicObject(ENTRY_ORG);
        if (org != null) {
            Long orgId = (Long) org.getPkValue();

            // 物料生产信息
            Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();

            // 物料计划信息
            Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap =
                    baseData.getOrgMaterialPlanInfoMap();

            // 获取损耗率公式
            Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap();

            // 组织与物料的Map
            Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
            // 供需信息参数
            Set<Long> supplyOrgIdSet = new HashSet<>(16);

            Set<Long> masterSet = new HashSet<>(16);
            for (DynamicObject bomEntry : bomEntrys) {
                if (bomEntry != null) {
                    // BOM entries without a material or without a master are skipped.
                    if (bomEntry.getDynamicObject(BOM_ENTRYTY_MATERIAL) != null) {
                        DynamicObject master = bomEntry.getDynamicObject(BOM_ENTRYTY_MATERIAL)
                                .getDynamicObject(BD_MATERIAL_MASTER);
                        if (master != null) {
                            masterSet.add((Long) master.getPkValue());
                        }
                    }
                }
            }

            // 超级bom信息
            Map<Long, List<BomBaseData>> bomMap = baseData.getOrderEntryBaseMap();

            if (bomMap != null && !bomMap.isEmpty()) {
                for (Map.Entry<Long, List<BomBaseData>> bomMapEntrys : bomMap.entrySet()) {
                    List<BomBaseData> bbdList = bomMapEntrys.getValue();
                    if (bbdList != null && !bbdList.isEmpty()) {
                        for (int i = 0; i < bbdList.size(); i++) {
                            BomBaseData bbd = bbdList.get(i);
                            // Expansion rows with a null or 0 material id are skipped.
                            if (bbd.getMaterilID() != null && !bbd.getMaterilID().equals(0L)) {
                                masterSet.add(bbd.getMaterilID());
                            }
                        }
                    }
                }
            }
            orgMasterMap.put(orgId, masterSet);
            // CreateStockUtils.getInfoByMaster fills the maps passed in, using an empty supply
            // organisation set.
            CreateStockUtils.getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap,
                    orgMaterialPlanInfoMap, orgMasterMap, supplyOrgIdSet, baseData);

            // Writes the filled maps back so later lookups through baseData see them.
            baseData.setOrgMasterWastMap(orgMasterWastMap);
            baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);

        }
    }

    /**
     * 设置bom基础数据
     * 
     * @param bomEntrys
     *            bomEntrys
     * @param baseData
     *            baseData
     */
    private static void setBOMBaseData(List<DynamicObject> bomEntrys,
            OrderBaseData baseData, Set<Long> orgIds) {
        // Rebuilds the same material set for each organisation and loads each organisation's data
        // in turn; an empty organisation set loads nothing.
        if (!orgIds.isEmpty()) {
            for (Long orgId : orgIds) {
                // 物料生产信息

                Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();

                // 物料计划信息
                Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap =
                        baseData.getOrgMaterialPlanInfoMap();

                // 获取损耗率公式
                Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap();

                // 组织与物料的Map
                Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
                // 供需信息参数
                Set<Long> supplyOrgIdSet = new HashSet<>(16);

                Set<Long> masterSet = new HashSet<>(16);
                for (DynamicObject bomEntry : bomEntrys) {
                    if (bomEntry != null) {
                        if (bomEntry.getDynamicObject(BOM_ENTRYTY_MATERIAL) != null) {
                            DynamicObject master = bomEntry.getDynamicObject(BOM_ENTRYTY_MATERIAL)
                                    .getDynamicObject(BD_MATERIAL_MASTER);
                            if (master != null) {
                                masterSet.add((Long) master.getPkValue());
                            }
                        }
                    }
                }

                // 超级bom信息
                Map<Long, List<BomBaseData>> bomMap = baseData.getOrderEntryBaseMap();

                if (bomMap != null && !bomMap.isEmpty()) {
                    for (Map.Entry<Long, List<BomBaseData>> bomMapEntrys : bomMap.entrySet()) {
                        List<BomBaseData> bbdList = bomMapEntrys.getValue();
                        if (bbdList != null && !bbdList.isEmpty()) {
                            for (int i = 0; i < bbdList.size(); i++) {
                                BomBaseData bbd = bbdList.get(i);

                                if (bbd.getMaterilID() != null && !bbd.getMaterilID().equals(0L)) {
                                    masterSet.add(bbd.getMaterilID());
                                }
                            }
                        }
                    }
                }

                orgMasterMap.put(orgId, masterSet);
                CreateStockUtils.getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap,
                        orgMaterialPlanInfoMap, orgMasterMap, supplyOrgIdSet, baseData);

                baseData.setOrgMasterWastMap(orgMasterWastMap);

                baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
            }
        }
    }

    private static void appendErrInfoOrder(StringBuilder materialName,
            DynamicObject orderEntry, DynamicObject order, StringBuilder errInfo) {

        // The organisation named in the message is the entry's requesting org for
        // pm_om_purorderbill and the order's org for every other type.
        String orderName = order.getDataEntityType().getName();

        String mtfOrgName = "";
        if (ORDER_ENTITY_NAME_POM.equals(orderName)) {
            mtfOrgName =
                    orderEntry.getDynamicObject(ORDERENTRY_ENTRYREQORG).getString("name");
        } else {
            mtfOrgName =
                    order.getDynamicObject(MFT_ORG).getString("name");
        }
        // Appends to any text already in errInfo using the localized template.
        errInfo.append(String.format(
                ResManager.loadKDString(
                        "BOM分录“组件”为%1$s在组织“%2$s”不存在可用的物料生产信息。",
                        "CreateStockByBomUtils_6", "bd-mpdm-common",
                        new Object[0]),
                materialName, mtfOrgName));
    }

    /**
     * 拼接例如配件已设置停用错误数据
     *
     * @param materialNameList
     *            入参
     * @param materialName
     *            出参
     */
    private static void appendErrInfo(List<String> materialNameList,
            StringBuilder materialName) {
        // Example: ["M1,Name1", "M2,Name2"] gives 【M1,Name1】,【M2,Name2】; a single item gets
        // brackets and no comma, and an empty list appends nothing.
        if (!materialNameList.isEmpty()) {
            if (materialNameList.size() == 1) {
                materialName.append("【");
                materialName.append(materialNameList.get(0));
                materialName.append("】");
            } else if (materialNameList.size() > 1) {
                for (int i = 0; i < materialNameList.size(); i++) {
                    if (i == materialNameList.size() - 1) {
                        materialName.append("【");
                        materialName.append(materialNameList.get(i));
                        materialName.append("】");
                    } else {
                        materialName.append("【");
                        materialName.append(materialNameList.get(i));
                        materialName.append("】");
                        materialName.append(",");
                    }
                }
            }
        }
    }

    /**
     * Same fields as getBomFilterJsonNew with route 0 and type "D", matching the key from
     * getBomFilterStr.
     */
    public static JSONObject getBomFilterJson(Long bomId, BigDecimal qty, Date expendbomtime) {
        JSONObject filterJson = getBomFilterJsonNew(bomId, qty, expendbomtime, 0L);
        filterJson.put("type", "D");
        return filterJson;
    }

    /**
     * Builds a filter object with keys id, num, time and routeId from the arguments as given.
     */
    public static JSONObject getBomFilterJsonNew(Long bomId, BigDecimal qty, Date expendbomtime,
            Long routeId) {
        JSONObject filterJson = new JSONObject();
        filterJson.put("id", bomId);
        filterJson.put("num", qty);
        filterJson.put("time", expendbomtime);
        filterJson.put("routeId", routeId);
        return filterJson;
    }

    public static JSONObject getBomFilterJsonType(Long bomId, BigDecimal qty, Date expendbomtime,
            String type, Long routeId) {
        JSONObject filterJson = getBomFilterJsonNew(bomId, qty, expendbomtime, routeId);
        filterJson.put("type", type);
        return filterJson;
    }

    /**
     * 根据参数Map构造超级BOM展开的JSON参数
     * 
     * @param paramMap
     *            paramMap
     */
    public static JSONObject getMulBOMJsonObjectParam(HashMap<String, Object> paramMap) {
        // Copies the expansion fields into a JSON object; version is taken from the map when
        // present, and bomId only when non-null and not 0.
        JSONObject paramObject = new JSONObject(10);
        // A null or empty map yields an empty JSON object.
        if (paramMap != null && paramMap.size() >= 1) {
            Object bomId = paramMap.get("bomId");
            if (bomId != null && !bomId.equals(0L)) {
                paramObject.put("bomId", bomId);
            }
            paramObject.put("materialid", paramMap.get("materialid"));
            paramObject.put("expandConfig",
                    paramMap.get("expandConfig"));
            paramObject.put("searchDate", paramMap.get("searchDate"));
            paramObject.put("configcode",
                    paramMap.get("configcode"));
            paramObject.put("version", paramMap.get("version"));
            paramObject.put("org", paramMap.get("org"));
            paramObject.put("num", paramMap.get("num"));
            paramObject.put("showtype", paramMap.get("showtype"));
            paramObject.put("purexpand", paramMap.get("purexpand"));
            paramObject.put(CJCONSTS_BO_MODEL, paramMap.get(CJCONSTS_BO_MODEL));
            return paramObject;
        }
        return paramObject;
    }

    /**
     * 根据订单分录编号批量查询对应的工序计划分录ID
     * 
     * @param saveBomStocks
     *            组件清单，生成的新数据
     * @param baseData
     *            baseData
     */
    public static Map<String, Long> getWorkPlanIDMap(List<DynamicObject> saveBomStocks,
            OrderBaseData baseData) {
        // Only pom_mftorder and om_mftorder entries with a process route are queried, and stocks
        // whose transaction type has isprocedure off are skipped.
        Set<Object> orderEntryIDSet = new HashSet<>(saveBomStocks.size());
        for (DynamicObject saveBomStock : saveBomStocks) {
            Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
            DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            String orderName = order.getDataEntityType().getName();
            if (!MFT_ENTITY_NAME.equals(orderName)
                    && !ORDER_ENTITY_NAME_IMPORT.equals(orderName)) {
                continue;
            }
            DynamicObject transactproduct = saveBomStock.getDynamicObject(ENTRY_ENTITY_TRANSTYPE);
            if (transactproduct != null && !transactproduct.getBoolean(TRAN_ISPROCEDURE)) {
                continue;
            }
            // A missing process route counts as 0, and such entries are not queried.
            Long processrouteId = orderEntry.get(ORDERENTRY_ENTRYPROCESSROUTE) != null
                    ? Long.parseLong(orderEntry.getDynamicObject(ORDERENTRY_ENTRYPROCESSROUTE)
                            .getPkValue().toString())
                    : 0L;
            if (processrouteId != 0L) {
                orderEntryIDSet.add(orderEntryId);
            }
        }
        Map<String, Long> workPlanMap = new HashMap<>(16);
        // With no qualifying entries the query is skipped and an empty map is returned.
        if (orderEntryIDSet == null || orderEntryIDSet.size() < 1) {
            return workPlanMap;
        }
        QFilter qfilter = new QFilter(ORDERENTRY_MFTENTRYSEQ,
                QCP_IN, orderEntryIDSet);
        // The DataSet is closed by try-with-resources even when reading fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(BO_MFT_BOMSEARCH_QBILL,
                ENTITY_BILL_TECH, "mftentryseq.id,oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno",
                new QFilter[] {qfilter}, "")) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long id = arow.getLong("mftentryseq.id");
                String oprno = arow.getString("oprentryentity.oprno");
                String oprparent = arow.getString("oprentryentity.oprparent");
                // Key format is orderEntryId_oprparent_oprno, for example 101_P_10 for entry 101,
                // parent P and operation 10; a repeated key keeps the last row read.
                workPlanMap.put(id + "_" + oprparent + "_" + oprno,
                        arow.getLong("oprentryentity.id"));
            }
        }
        return workPlanMap;
    }

    /**
     * bom跳阶展开时，是否可以展开这个跳阶组件的下阶领料
     *
     * @param transactionType
     * @return
     */
    public static boolean isShowJump(DynamicObject transactionType) {
        // A null transaction type never allows jump levels; otherwise both showjump and a material
        // setting of "A" are required.
        if (transactionType == null) {
            return false;
        }
        String stockmaterials = "";
        // Types of entity mpdm_transactout read feedtype, all others read stockmaterials, and
        // either kind is reloaded from cache when the loaded object lacks the needed fields.
        if (isWWTransactionType(transactionType)) {
            if (!transactionType.containsProperty("feedtype")
                    || !transactionType.containsProperty("showjump")) {
                transactionType = BusinessDataServiceHelper.loadSingleFromCache(
                        transactionType.getPkValue(), transactionType.getDataEntityType().getName());
            }
            stockmaterials = transactionType.getString("feedtype");
        } else {
            if (!transactionType.containsProperty(TRAN_STOCKMATERIALS)
                    || !transactionType.containsProperty("showjump")) {
                transactionType =
                        TransactionTypeQueryHelper.getDataCacheByID(transactionType.getPkValue());
            }
            stockmaterials = transactionType.getString(TRAN_STOCKMATERIALS);
        }
        return transactionType.getBoolean("showjump") && "A".equals(stockmaterials);
    }

    private static boolean isWWTransactionType(DynamicObject transactionType) {
        return "mpdm_transactout".equalsIgnoreCase(transactionType.getDataEntityType().getName());
    }

    /**
     * 获取事务类型，字段值为ID时从数据缓存中按ID获取。
     * 
     * @param baseData
     * @param saveBomStock
     * @return
     */
    public static DynamicObject getTransactionType(OrderBaseData baseData,
            DynamicObject saveBomStock) {
        // The field may hold a loaded object or just a Long id resolved through baseData; any
        // other value gives null.
        DynamicObject transactproduct = null;
        Object transObj = saveBomStock.get(ENTRY_ENTITY_TRANSTYPE);
        if (transObj instanceof DynamicObject) {
            transactproduct = saveBomStock.getDynamicObject(ENTRY_ENTITY_TRANSTYPE);
        } else if (transObj instanceof Long) {
            transactproduct = baseData.getWwTranMapById((Long) transObj);
        }
        return transactproduct;
    }

    private static DynamicObject getMaterialMftFromBom(DynamicObject bomEntry, BomBaseData bbd,
            OrderBaseData baseData, Long orgId) {
        // Returns null when the component has no material id, which
        // createAndSetStockEntryValueByBom then reports.
        Long masterid = getMaterialId(bomEntry, bbd);
        if (masterid == null || masterid.equals(0L)) {
            return null;
        }
        return baseData.getOrgMaterialMftInfo(orgId, masterid);
    }

    private static Long getMaterialId(DynamicObject bomEntry, BomBaseData bbd) {
        // The BOM entry's material wins; the expansion row's material id is used only when the BOM
        // entry has none.
        DynamicObject entrymaterial = bomEntry.getDynamicObject(BOM_ENTRYTY_MATERIAL);
        Long masterid = 0L;
        if (entrymaterial == null) {
            if (bbd != null) {
                masterid = bbd.getMaterilID();
            }
        } else {
            masterid = (Long) entrymaterial.getDynamicObject(BD_MATERIAL_MASTER).getPkValue();
        }
        return masterid;
    }

    private static boolean isNullLong(Long data) {
        return data == null || data.equals(0L);
    }

    /**
     * Two nulls count as equal, one null does not, otherwise primary keys are compared.
     */
    private static boolean isDynamicObjectEquals(DynamicObject data1, DynamicObject data2) {
        if (data1 == null && data2 == null) {
            return true;
        }
        if (data1 == null || data2 == null) {
            return false;
        }
        return data1.getPkValue().equals(data2.getPkValue());
    }

    /**
     * Checks the entity type's declared fields, not whether the value is set.
     */
    private static boolean hasProperties(DynamicObject data, String propertiesNumber) {
        return data.getDataEntityType().getProperties().containsKey(propertiesNumber);
    }

    /**
     * 设置上级组件分录的ID
     * 
     * @param saveBomStocks
     *            saveBomStocks
     */
    public static void setPStockEntryId(List<DynamicObject> saveBomStocks) {
        for (DynamicObject saveBomStock : saveBomStocks) {
            setPStockEntryId(saveBomStock);
        }
    }

    /**
     * 设置上级组件分录的ID
     * 
     * @param saveBomStock
     */
    public static void setPStockEntryId(DynamicObject saveBomStock) {
        // A null list means every entry of the stock is processed.
        setPStockEntryId(saveBomStock, null);
    }

    /**
     * 设置上级组件分录的ID
     * 
     * @param saveBomStocks
     * @param stockEntryList
     */
    public static void setParentEntryId(List<DynamicObject> saveBomStocks,
            List<DynamicObject> stockEntryList) {
        // Limits linking to the given entries, matched by primary key, across all stocks.
        for (DynamicObject saveBomStock : saveBomStocks) {
            setPStockEntryId(saveBomStock, stockEntryList);
        }
    }

    /**
     * 获取组件清单分录的ID集合
     *
     * @param stockEntryList
     *            stockEntryList
     * @return
     */
    private static Set<Long> getStockEntryIdSet(List<DynamicObject> stockEntryList) {
        // Null or empty input yields an empty set, which setPStockEntryId treats as all entries.
        Set<Long> stockEntryIdSet = new HashSet<>(16);
        if (stockEntryList != null && !stockEntryList.isEmpty()) {
            for (DynamicObject stockEntry : stockEntryList) {
                stockEntryIdSet.add((Long) stockEntry.getPkValue());
            }
        }
        return stockEntryIdSet;
    }

    /**
     * 设置上级组件分录的ID
     * 
     * @param saveBomStock
     * @param stockEntryList
     */
    public static void setPStockEntryId(DynamicObject saveBomStock, List<DynamicObject> stockEntryList) {
        // Links each eligible entry to the entry producing its parent material; entries whose
        // parent material is null or equals the stock's product get 0.
        DynamicObject parentMaterial = saveBomStock.getDynamicObject(ENTITY_BOM_ADJUSTMENT_RPODUCTID);
        DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection(ENTRY_ENTITY);
        int isize = stockEntrys.size();
        Set<Long> stockEntryIdSet = getStockEntryIdSet(stockEntryList);

        for (int i = 0; i < isize; i++) {
            DynamicObject stockEntry = stockEntrys.get(i);
            // An empty id set selects every entry; otherwise only entries whose primary key is in
            // the set are changed.
            if (stockEntryIdSet.isEmpty() || stockEntryIdSet.contains((Long) stockEntry.getPkValue())) {
                // 是否含有“上级物料id”、“上级组件分录”字段值，没有该字段值，退出，不进行相应操作
                if (!hasProperties(stockEntry, ENTRY_PSTOCKENTYID)
                        || !hasProperties(stockEntry, ENTRY_PARENTMATERIAL)) {
                    // The fields belong to the entity type, so a missing field ends the whole
                    // method at once and the remaining entries keep their old values.
                    return;
                }

                // Only source types "A" and "C" are linked; other entries keep whatever parent
                // entry id they had.
                if (validateSourceType(stockEntry)) {
                    DynamicObject entryParentMaterial = stockEntry.getDynamicObject(ENTRY_PARENTMATERIAL);
                    if (entryParentMaterial != null
                            && !isDynamicObjectEquals(parentMaterial, entryParentMaterial)) {
                        // Example: entries X with parent material P, the stock's product, and Y
                        // with parent material X's material; X gets 0 and Y gets X's primary key.
                        stockEntry.set(ENTRY_PSTOCKENTYID,
                                findPStockEntryId(stockEntrys, entryParentMaterial, i));
                    } else {
                        stockEntry.set(ENTRY_PSTOCKENTYID, 0L);
                    }
                }
            }
        }
    }

    /**
     * Requires a sourcetype field whose value is "A" or "C".
     */
    private static boolean validateSourceType(DynamicObject stockEntry) {
        return hasProperties(stockEntry, ENTRY_SOURCETYPE)
                && (stockEntry.getString(ENTRY_SOURCETYPE).equals("A")
                        || stockEntry.getString(ENTRY_SOURCETYPE).equals("C"));
    }

    /**
     * Searches backwards from the entry first, so the nearest earlier matching entry wins, then
     * forwards; 0 when none matches.
     */
    private static Long findPStockEntryId(DynamicObjectCollection stockEntrys,
            DynamicObject currentParentMaterial, int seq) {
        int isize = stockEntrys.size();
        DynamicObject stockEntry;
        DynamicObject entryMaterial;
        if (seq > 0) {
            for (int i = seq - 1; i >= 0; i--) {
                stockEntry = stockEntrys.get(i);
                entryMaterial = stockEntry.getDynamicObject(ENTRY_MATERIAL);
                if (validateSourceType(stockEntry)
                        && isDynamicObjectEquals(entryMaterial, currentParentMaterial)) {
                    return (Long) stockEntry.getPkValue();
                }
            }
        }

        if (seq < isize - 1) {
            for (int i = seq + 1; i < isize; i++) {
                stockEntry = stockEntrys.get(i);
                entryMaterial = stockEntry.getDynamicObject(ENTRY_MATERIAL);
                if (validateSourceType(stockEntry)
                        && isDynamicObjectEquals(entryMaterial, currentParentMaterial)) {
                    return (Long) stockEntry.getPkValue();
                }
            }
        }
        return 0L;
    }

    /**
     * A reference yields its "id", a Long is used as-is, and anything else, including null, yields
     * 0.
     */
    private static Long getPkid(Object obj) {
        Long objId = 0L;
        if (obj instanceof DynamicObject) {
            objId = ((DynamicObject) obj).getLong("id");
        }
        if (obj instanceof Long) {
            objId = (Long) obj;
        }
        return objId;
    }

    /**
     * Static helpers only; no instances.
     */
    private CreateStockByBomUtils() {
    }

    /**
     * Cache region that holds expansion results keyed by getMulBomFilterStr.
     */
    private static final String BO_MFT_BOMSEARCH = "mmc-fmm-bomsearch";

    /**
     * Algorithm key for the work-plan query in getWorkPlanIDMap.
     */
    private static final String BO_MFT_BOMSEARCH_QBILL = "mmc-createstockbybomutils-querytech";
    private static final String ENTRY_ENTITY_TRANSTYPE = "transactiontypeid";

    private static final String TRAN_ISPROCEDURE = "isprocedure";
    private static final String CJCONSTS_BO_MODEL = "model";
    private static final String CJCONSTS_BO_POM = "model_pom";
    private static final String ORDER_ENTITY_NAME_PROP = "prop_mftorder";

    private static final String ENTITY_BILL_TECH = "sfc_manftech";
    private static final String MFT_ENTITY_NAME = "pom_mftorder";
    private static final String ORDER_ENTITY_NAME_IMPORT = "om_mftorder";

    private static final String ORDER_ENTITY_NAME_POM = "pm_om_purorderbill";
    private static final String ORDERENTRY_DEVILIERDATE = "deliverdate";
    private static final String ORDERENTRY_PLANENDTIME = "planendtime";
    private static final String ORDERENTRY_PLANBEGINTIME = "planbegintime";
    private static final String ORDERENTRY_BOMID = "bomid";
    private static final String ORDERENTRY_MATERIALMASTERID = "materialmasterid";
    private static final String ORDERENTRY_ENTRYREQORG = "entryreqorg";
    private static final String ORDERENTRY_MATERIEL = "materielmasterid";
    private static final String ORDERENTRY_EXPENDBOMTIME = "expendbomtime";
    private static final String ORDERENTRY_QTY = "qty";
    private static final String ORDERENTRY_MFTENTRYSEQ = "mftentryseq";
    private static final String ORDERENTRY_ENTRYPROCESSROUTE = "processroute";
    /**
     * MFT_ORG is read from the order and ENTRY_ORG from the stock; both use the field name "org".
     */
    private static final String MFT_ORG = "org";
    private static final String ENTRY_ORG = "org";
    private static final String ENTRY_ENTITY = "stockentry";
    private static final String TRAN_BOMEXPANDCONFIG = "bomexpandconfig";
    private static final String TRAN_ISCONSIDERLOSS = "isconsiderloss";
    private static final String ORDERENTRY_SEQ = "seq";
    private static final String CJCONSTS_BO_FORM_BILLNO = "billno";
    private static final String CJCONSTS_BO_FORM_NUMBER = "number";
    private static final String BOM_ENTRYLEADTIME = "entryleadtime";

    private static final String BOM_ENTRYOPERATIONNUMBER = "entryoperationnumber";

    private static final String BOM_ENTRYCONFIGUREDCODE = "entryconfiguredcode";

    private static final String MFT_CONFIGUREDCODE = "configuredcode";

    private static final String BOM_ENTRYPROCESSSEQ = "entryprocessseq";

    private static final String BOM_ENTRYQTYTYPE = "entryqtytype";

    private static final String BOM_ENTRYQTYNUMERATOR = "entryqtynumerator";

    private static final String BOM_ENTRYQTYDENOMINATOR = "entryqtydenominator";

    private static final String BOM_ENTRYFIXSCRAP = "entryfixscrap";

    private static final String BOM_ENTRYSCRAPRATE = "entryscraprate";

    private static final String ENTRY_QTYTYPE = "qtytype";

    private static final String ENTRY_QTYNUMERATOR = "qtynumerator";

    private static final String ENTRY_QTYDENOMINATOR = "qtydenominator";

    private static final String ENTRY_FIXSCRAP = "fixscrap";

    private static final String ENTRY_SCRAPRATE = "scraprate";

    private static final String BOM_ENTRYAUXPROPERTY = "entryauxproperty";

    private static final String BOM_ENTRYVERSION = "entryversion";

    private static final String BOM_ENTRYISREPLACE = "entryisreplace";

    private static final String BOM_MATERIAL = "material";

    /** BOM分录-组件物料 */
    private static final String BOM_ENTRYTY_MATERIAL = "entrymaterial";

    /** 物料主档 */
    private static final String BD_MATERIAL_MASTER = "masterid";

    private static final String BOM_ENTRYISJUMPLEVEL = "entryisjumplevel";

    // 物料
    private static final String ENTRY_MATERIAL = "materialid";
    private static final String TRAN_STOCKMATERIALS = "stockmaterials";

    private static final String TRAN_MATERIALSOURCE = "materialsource";
    private static final String TRAN_BACKFLUSHTIME = "backflushtime";

    private static final String CJCONSTS_SL_ENTRY_WASTAGERATEFORMULA = "wastagerateformula";
    private static final String ENTITY_BOM_ADJUSTMENT_RPODUCTID = "productid";

    private static final String BOM_ENTRYOWNERTYPE = "entryownertype";

    private static final String BOM_ENTRYOWNER = "entryowner";
    private static final String ENTRY_PSTOCKENTYID = "pstockentryid";
    private static final String ENTRY_PARENTMATERIAL = "parentmaterial";
    private static final String ENTRY_SOURCETYPE = "sourcetype";

    private static final String QCP_IN = "in";

    /**
     * Shared by every method here; several info logs write full parameters and results.
     */
    private static final Log logger = LogFactory.getLog(CreateStockByBomUtils.class);
}
