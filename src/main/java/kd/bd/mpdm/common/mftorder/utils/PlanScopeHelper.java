/*
 * Works out default supply and inbound locations for manufacturing stock entries and materials:
 * which organization, warehouse and location a material is supplied from or received into. Supply
 * defaults come from a BOM entry, the material's manufacturing info or a manufacturing version,
 * chosen per key by the info's invinfosrc code, and are replaced by plan-scope supplier data when
 * the chosen warehouse belongs to a plan scope. batchInvokPlanScopeService passes inputs to the
 * remote plan-scope service, and the setStockEntry methods copy its per-key results onto entries.
 * Inbound defaults come from the material info or plan-scope records, depending on the plan scope
 * type and on a per-thread cached flag. Most plan-scope lookups group rows by creating
 * organization, use the requested organization's group, and otherwise take whichever group a
 * HashMap iterates first.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Every member is static; apart from the per-thread flag cache, no state survives between calls,
 * so callers need no setup order other than building the inputs each method documents.
 */
public class PlanScopeHelper {
    private static Log logger = LogFactory.getLog(PlanScopeHelper.class);
    /**
     * Entity keys for plan-scope data: MSPLAN_MATPLANSCOP holds material-to-plan-scope entries
     * with supplier and inbound columns, and MSPLAN_PLANSCOPE_WHS links warehouses to plan scopes;
     * both also feed BaseDataServiceHelper base-data filters per organization.
     */
    public static final String MSPLAN_MATPLANSCOP = "msplan_matplanscop";
    public static final String MSPLAN_PLANSCOPE_WHS = "msplan_planscope_whs";
    public static final String MRP_STOCKSUPPLY_POLICY = "mrp_stocksupply_policy";
    public static final String IM_WAREHOUSESETUP = "im_warehousesetup";
    public static final String PDM_MANUVERSION = "pdm_manuversion";
    /**
     * Remembers the isUsePlanscope answer per thread; nothing in this class clears it, so a pooled
     * thread keeps the first value it fetched for as long as the thread lives.
     */
    private static ThreadLocal<Boolean> isEnablePlanScopeCache = new ThreadLocal<>();
    /**
     * Separator for the "createOrg_material" keys built in getDataByCreateOrgData and read in
     * getMaterialMftInfos; both sides must use it or no created-by-org match is found.
     */
    private static final String _SPLIT_ = "_";

    /**
     * Private constructor: the class is only a holder of static helpers and is never instantiated.
     */
    private PlanScopeHelper() {
    }

    /**
     * 调用计划范围服务，设置备料分录的供货组织、仓库和仓位
     */
    public static void setStockEntryWarehouseByPlanScopeSer(DynamicObject stockEntry, DynamicObject orderEntry, Long masterId, DynamicObject org, DynamicObject materialMftInfo, DynamicObject bomEntry) {
        // Returns without touching the entry when the stock entry, order entry or material info is
        // missing; org and bomEntry may be null and are passed to the service as they are.
        if (null == stockEntry || null == orderEntry || null == materialMftInfo) {
            return;
        }
        // Always passed as null in this overload, so the service gets no separate inter-assist
        // organization here.
        DynamicObject interAssistType = null;
        DynamicObject manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
        if (manuVersiontInfo != null) {
            // Reloads the version from cache with just the three supply fields so the service sees
            // its supply org, warehouse and location even if the order entry carried a thinner
            // reference.
            manuVersiontInfo = BusinessDataServiceHelper.loadSingleFromCache(manuVersiontInfo.getPkValue(), "pdm_manuversion",
                    "supwarehouseid,supstockorgid,suplocationid");
        }
        // Single-row call to the remote plan-scope service; the argument order (BOM entry,
        // material info, org, inter-assist type, version) must match the service signature, and
        // the result maps entrysupplyorg, entrysupplyorgunitid, entrywarehouse and entrylocation
        // to ids.
        Map<String, Long> supplyInfo = (Map<String, Long>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService", "getDefSupplierInfoConsiderInterAssist",
                new Object[]{bomEntry, materialMftInfo, org, interAssistType, manuVersiontInfo});
        if (null != supplyInfo) {
            // entrysupplyorg wins over entrysupplyorgunitid; when both are absent the entry's
            // existing supply org is left unchanged.
            if (null != supplyInfo.get("entrysupplyorg")) {
                stockEntry.set("supplyorgid", BusinessDataServiceHelper.loadSingleFromCache(supplyInfo.get("entrysupplyorg"), "bos_org"));
            } else if (null != supplyInfo.get("entrysupplyorgunitid")) {
                stockEntry.set("supplyorgid", BusinessDataServiceHelper.loadSingleFromCache(supplyInfo.get("entrysupplyorgunitid"), "bos_org"));
            }
            // Warehouse and location are written even when the map holds no value for them, so a
            // previously set warehouse is overwritten by null in that case.
            stockEntry.set("warehouseid", supplyInfo.get("entrywarehouse"));
            stockEntry.set("location", supplyInfo.get("entrylocation"));
        }
    }

    /**
     * Batch counterpart: looks up the result already fetched for this row instead of calling the
     * service. The key is material info id, org pk, version id (0 if none) and BOM entry pk ("0"
     * if none) concatenated with no separator, e.g. 101, 5, 0 and "0" give "101500"; it must equal
     * the key used when baseData.getSupplyInfos() was filled. orderEntry, org and materialMftInfo
     * must be non-null.
     */
    public static void setStockEntryWarehouseByPlanScopeSer(OrderBaseData baseData, DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org, DynamicObject materialMftInfo, DynamicObject bomEntry) {
        DynamicObject manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
        StringBuilder keystr = new StringBuilder(150);
        String bomEntryid = bomEntry == null ? "0" : bomEntry.getPkValue().toString();
        Long entrymaterialId = materialMftInfo.getLong("id");
        long manuVersionId = manuVersiontInfo == null ? 0 : manuVersiontInfo.getLong("id");
        keystr.append(entrymaterialId).append(org.getPkValue()).append(manuVersionId).append(bomEntryid);
        Map<String, Map<String, Long>> supplyInfos = baseData.getSupplyInfos();
        // No batch results at all, or none for this key, leaves the stock entry untouched.
        if (supplyInfos == null || supplyInfos.size() <= 0) {
            return;
        }
        Map<String, Long> supplyInfo = supplyInfos.get(keystr.toString());
        if (supplyInfo == null || supplyInfo.size() <= 0) {
            return;
        }
        // Only entrysupplyorg is read here, unlike the single-row overload which also falls back
        // to entrysupplyorgunitid.
        DynamicObject supplyOrg = BusinessDataServiceHelper.loadSingleFromCache(supplyInfo.get("entrysupplyorg"), "bos_org");
        stockEntry.set("supplyorgid", supplyOrg);
        stockEntry.set("warehouseid", supplyInfo.get("entrywarehouse"));
        stockEntry.set("location", supplyInfo.get("entrylocation"));
        // The _id properties are set alongside the reference properties so the raw id fields hold
        // the same value as the references.
        stockEntry.set("warehouseid_id", supplyInfo.get("entrywarehouse"));
        stockEntry.set("location_id", supplyInfo.get("entrylocation"));
    }

    /**
     * 根据批量获取的供货信息设置调出组织、调出仓库和调出仓位
     */
    public static void setStockEntryOutWarehouseByPlanScopeSer(OrderBaseData baseData, DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org, DynamicObject materialMftInfo, DynamicObject bomEntry) {
        // Same key construction and lookup as the batch overload above, but the result goes into
        // the transfer-out organization, warehouse and location fields of the stock entry.
        DynamicObject manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
        StringBuilder keystr = new StringBuilder(150);
        String bomEntryid = bomEntry == null ? "0" : bomEntry.getPkValue().toString();
        Long entrymaterialId = materialMftInfo.getLong("id");
        long manuVersionId = manuVersiontInfo == null ? 0 : manuVersiontInfo.getLong("id");
        keystr.append(entrymaterialId).append(org.getPkValue()).append(manuVersionId).append(bomEntryid);
        Map<String, Map<String, Long>> supplyInfos = baseData.getSupplyInfos();
        if (supplyInfos == null || supplyInfos.size() <= 0) {
            return;
        }
        Map<String, Long> supplyInfo = supplyInfos.get(keystr.toString());
        if (supplyInfo == null || supplyInfo.size() <= 0) {
            return;
        }
        DynamicObject supplyOrg = BusinessDataServiceHelper.loadSingleFromCache(supplyInfo.get("entrysupplyorg"), "bos_org");
        stockEntry.set("outorgunitid", supplyOrg);
        stockEntry.set("outwarehouseid", null);
        stockEntry.set("outlocation", null);
        stockEntry.set("outwarehouseid", supplyInfo.get("entrywarehouse"));
        stockEntry.set("outlocation", supplyInfo.get("entrylocation"));
        stockEntry.set("outwarehouseid_id", supplyInfo.get("entrywarehouse"));
        stockEntry.set("outlocation_id", supplyInfo.get("entrylocation"));
    }

    /**
     * 参数放入分布式缓存后，批量调用计划范围服务获取默认供货信息
     */
    public static Map<String, Map<String, Long>> batchInvokPlanScopeService(Map<String, Long> bomEntryIdMap,
                                                                            Map<String, Long> entrymaterialIdMap,
                                                                            Map<String, Long> entrysupplyorgIdMap,
                                                                            Map<String, Long> interAssistTypeIdMap,
                                                                            Map<String, Long> manuVersiontIdMap) {
        // Start time for the elapsed-time log written after the remote call returns.
        Long startdate = System.currentTimeMillis();
        String accountId = RequestContext.get().getAccountId();
        // A fresh key per call, prefixed with the account id, so concurrent batches never read
        // each other's parameters from the shared cache.
        String key = accountId + UUID.randomUUID();
        // Each input map is serialized to JSON under its own name; the remote side must read the
        // same five names, and all five maps are expected to share the same row keys.
        Map<String, String> params = new HashMap<>(5);
        params.put("bomEntryIdMap", SerializationUtils.toJsonString(bomEntryIdMap));
        params.put("entrymaterialIdMap", SerializationUtils.toJsonString(entrymaterialIdMap));
        params.put("entrysupplyorgIdMap", SerializationUtils.toJsonString(entrysupplyorgIdMap));
        params.put("interAssistTypeIdMap", SerializationUtils.toJsonString(interAssistTypeIdMap));
        params.put("manuVersiontIdMap", SerializationUtils.toJsonString(manuVersiontIdMap));
        // Only the cache key crosses the service boundary; the parameters themselves travel
        // through the distributed sessionless cache, which keeps the service call small for large
        // batches.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(key, params);
        logger.info("\u8c03\u7528\u8ba1\u5212\u8303\u56f4\u5fae\u670d\u52a1\u83b7\u53d6\u9ed8\u8ba4\u7684\u4f9b\u8d27\u4fe1\u606f\u8003\u8651\u5185\u534f\u5f00\u59cb,\u4f20\u5165\u53c2\u6570key\uff1a" + bomEntryIdMap.keySet());
        // The result maps each row key to its entrysupplyorg, entrywarehouse and entrylocation
        // ids; it is returned as received, so it may be null if the service returns null.
        Map<String, Map<String, Long>> supplyInfos = (Map<String, Map<String, Long>>) DispatchServiceHelper
                .invokeBizService("mpscmm", "msplan", "IPlanScopeService", "getBatchDefSupplierInfoConsiderInterAssist",
                        new Object[]{key});
        long enddate = System.currentTimeMillis() - startdate;
        logger.info("\u8c03\u7528\u8ba1\u5212\u8303\u56f4\u5fae\u670d\u52a1\u83b7\u53d6\u9ed8\u8ba4\u7684\u4f9b\u8d27\u4fe1\u606f\u8003\u8651\u5185\u534f\u7ed3\u675f--------------cost:" + enddate + "ms");
        return supplyInfos;
    }

    /**
     * 批量获取默认供货信息（考虑内协）
     */
    public static Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, LinkedList<Object>> inputParams) {
        // A null input yields null. Each list must have at least five positions: 0 BOM entry, 1
        // material manufacturing info, 2 organization, 3 manufacturing version, 4 an optional
        // organization that replaces position 2 and marks the key for the inner path.
        if (inputParams == null) {
            return null;
        }
        logger.info("getBatchDefSupplierInfoConsiderInterAssist params size" + inputParams.size());
        // All maps below are keyed by the caller's row key except materialmftinfos (by material
        // info id) and manuVersionMap (by version pk), which deduplicate shared objects across
        // rows.
        Map<Long, DynamicObject> materialmftinfos = new HashMap<>(inputParams.size());
        Map<String, Long> entrymaterialIdMap = new HashMap<>(inputParams.size());
        Map<String, Long> entrysupplyorgIdMap = new HashMap<>(inputParams.size());
        Map<String, Long> manuVersiontIdMap = new HashMap<>(inputParams.size());
        Map<String, DynamicObject> bomEntryIdMap = new HashMap<>(inputParams.size());
        Map<Object, DynamicObject> manuVersionMap = new HashMap<>(inputParams.size());
        Set<String> noInnerSet = new HashSet<>(16);
        Set<String> innerSet = new HashSet<>(16);
        for (Map.Entry<String, LinkedList<Object>> stringLinkedListEntry : inputParams.entrySet()) {
            String key = stringLinkedListEntry.getKey();
            LinkedList<Object> param = stringLinkedListEntry.getValue();
            DynamicObject materialmftInfo = (DynamicObject) param.get(1);
            if (materialmftInfo != null) {
                materialmftinfos.put(materialmftInfo.getLong("id"), materialmftInfo);
            }
            // A missing material info is recorded as id 0, which matches nothing in
            // materialmftinfos, so that row later gets no supply info.
            entrymaterialIdMap.put(key, materialmftInfo == null ? 0L : materialmftInfo.getLong("id"));
            DynamicObject manuVersiontInfo = (DynamicObject) param.get(3);
            if (manuVersiontInfo != null) {
                manuVersionMap.put(manuVersiontInfo.getPkValue(), manuVersiontInfo);
                manuVersiontIdMap.put(key, manuVersiontInfo.getLong("id"));
            }
            bomEntryIdMap.put(key, (DynamicObject) param.get(0));
            DynamicObject org = (DynamicObject) param.get(2);
            if (org != null) {
                entrysupplyorgIdMap.put(key, org.getLong("id"));
            }
            // Splits rows into two paths: with an organization in position 4 the row is resolved
            // from the material info only; without it the invinfosrc code decides the source.
            if (param.get(4) == null) {
                noInnerSet.add(key);
            } else {
                innerSet.add(key);
                // Position 4's organization overrides position 2's, so every later lookup for this
                // row, including the plan-scope queries, runs under it.
                entrysupplyorgIdMap.put(key, ((DynamicObject) param.get(4)).getLong("id"));
            }
        }
        // The caller's map is emptied here, so callers must not rely on its contents after this
        // call.
        inputParams.clear();
        inputParams = null;

        Set<Object> manuVersionIdSet = manuVersionMap.keySet();
        if (!manuVersionIdSet.isEmpty()) {
            // One cached load for all referenced versions, replacing the passed objects with
            // copies that carry number and the sup* supply fields read in the C and D branches.
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("pdm_manuversion",
                    "number,supstockorgid,supwarehouseid,suplocationid", new QFilter[]{
                            new QFilter("id", "in", manuVersionIdSet),});
            manuVersionMap.clear();
            manuVersionMap.putAll(loadFromCache);
        }

        // supplyInfo is the result per row key; keyWarehouses records, per row key, the warehouse
        // whose plan-scope data may override it; orgWarehouseMaterial groups material ids by
        // organization and warehouse so plan-scope tables are queried once per group.
        Map<String, Map<String, Long>> supplyInfo = new HashMap<>(16);
        Map<String, Long> keyWarehouses = new HashMap<>(16);
        Map<Long, Map<Long, Set<Long>>> orgWarehouseMaterial = new HashMap<>(16);
        // Inner rows always take the material info's supply org, warehouse and location, whatever
        // their invinfosrc code.
        for (String innerStr : innerSet) {
            Long materialInfoId = entrymaterialIdMap.get(innerStr);
            DynamicObject materialInfo = materialmftinfos.get(materialInfoId);
            Long orgId = entrysupplyorgIdMap.get(innerStr);
            // The organization bucket is created even before checking the material info, so every
            // organization seen gets a (possibly empty) warehouse map for the query loop below.
            Map<Long, Set<Long>> materialWarehouse = orgWarehouseMaterial.computeIfAbsent(orgId, k -> new HashMap<>());
            if (materialInfo != null) {
                DynamicObject material = materialInfo.getDynamicObject("masterid");
                Long materialId = material.getLong("id");
                updateSupplyInfoMaterialMft(supplyInfo, innerStr, materialInfo, materialWarehouse, materialId, keyWarehouses);
            }
        }
        // Holds material-info values for D rows separately; they serve only as a second candidate
        // when the version's warehouse has no plan-scope supplier.
        Map<String, Map<String, Long>> supplyInfoMft = new HashMap<>(16);
        for (String key : noInnerSet) {
            Long materialInfoId = entrymaterialIdMap.get(key);
            DynamicObject materialInfo = materialmftinfos.get(materialInfoId);
            if (materialInfo == null) {
                continue;
            }
            DynamicObject material = materialInfo.getDynamicObject("masterid");
            Long materialId = material.getLong("id");
            String invinfosrc = materialInfo.getString("invinfosrc");
            Long orgId = entrysupplyorgIdMap.get(key);
            Map<Long, Set<Long>> materialWarehouse = orgWarehouseMaterial.computeIfAbsent(orgId, k -> new HashMap<>());
            // Codes other than A, B, C and D add nothing, so such rows are absent from the result.
            if ("A".equals(invinfosrc)) {// BOM
                DynamicObject bomEntry = bomEntryIdMap.get(key);
                if (bomEntry == null) {
                    // With code A but no BOM entry the row falls back to the material info.
                    updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
                    continue;
                }
                updateSupplyInfoBomEntry(supplyInfo, key, bomEntry, materialWarehouse, materialId, keyWarehouses);
            } else if ("B".equals(invinfosrc)) {
                updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
            } else if ("C".equals(invinfosrc)) {
                // Code C uses the version's supply fields; without a loaded version the row is
                // skipped and gets no entry.
                Long manuVersiontId = manuVersiontIdMap.get(key);
                DynamicObject manuVersion = manuVersionMap.get(manuVersiontId);
                if (manuVersion == null) {
                    continue;
                }
                updateSupplyInfoManuVersion(supplyInfo, key, manuVersion, materialWarehouse, materialId, keyWarehouses);
            } else if ("D".equals(invinfosrc)) {
                Long manuVersiontId = manuVersiontIdMap.get(key);
                DynamicObject manuVersion = manuVersionMap.get(manuVersiontId);
                if (manuVersion == null) {
                    updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
                    continue;
                }
                // Code D prefers the version's warehouse only as a plan-scope candidate: if the
                // version is missing or has no warehouse, the row is resolved from the material
                // info like code B.
                DynamicObject warehouse = manuVersion.getDynamicObject("supwarehouseid");
                Long entrywarehouseId = warehouse == null ? 0 : warehouse.getLong("id");
                if (entrywarehouseId == 0L) {
                    updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
                    continue;
                }
                // The version warehouse is queued for the plan-scope query and bound to this row,
                // but no direct value is written to supplyInfo; the row only gets one from plan
                // scope or from supplyInfoMft below.
                Set<Long> materials = materialWarehouse.computeIfAbsent(entrywarehouseId, k -> new HashSet<>());
                materials.add(materialId);
                keyWarehouses.put(key, entrywarehouseId);
                // Passing null for keyWarehouses queues the material info's warehouse for the
                // query without rebinding the row, so the row's candidate warehouse stays the
                // version's. Example: version warehouse 7, material info warehouse 9: both are
                // queried, the row is bound to 7.
                updateSupplyInfoMaterialMft(supplyInfoMft, key, materialInfo, materialWarehouse, materialId, null);
            }
        }
        Long startdate = System.currentTimeMillis();
        logger.info("PlanScopehelper \u67e5\u8be2\u8ba1\u5212\u8303\u56f4\u4ed3\u5e93\u5b9a\u4e49\u7269\u6599\u4e0e\u8ba1\u5212\u8303\u56f4\u5173\u7cfb\u5f00\u59cb");
        Map<String, Map<String, Long>> supplierInfos = new HashMap<>(16);
        // Per organization: one query maps its warehouses to plan scopes, then one supplier query
        // runs per warehouse that has a plan scope, with the organization's base-data filter built
        // once and reused.
        for (Map.Entry<Long, Map<Long, Set<Long>>> orgWarehouseMaterialEntry : orgWarehouseMaterial.entrySet()) {
            Long orgId = orgWarehouseMaterialEntry.getKey();
            Map<Long, Set<Long>> warehouseMaterial = orgWarehouseMaterialEntry.getValue();
            Set<Long> warehouseIds = warehouseMaterial.keySet();
            Map<Long, Long> warehousesPlanscopes = getPlanscopeBywarehouses(warehouseIds, orgId);
            QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_MATPLANSCOP, orgId);
            for (Map.Entry<Long, Long> warehousesPlanscopeEntry : warehousesPlanscopes.entrySet()) {
                Long planscopeId = warehousesPlanscopeEntry.getValue();
                // Warehouses whose plan-scope column came back empty are skipped.
                if (planscopeId == null) {
                    continue;
                }
                Long warehouseId = warehousesPlanscopeEntry.getKey();
                Set<Long> materialIds = warehouseMaterial.get(warehouseId);
                // Results from all organizations and warehouses are merged into one map, keyed
                // material+org+warehouse, so the second pass can look them up by row.
                Map<String, Map<String, Long>> supplierInfo = getSupplierInfo(planscopeId, orgId, warehouseId, materialIds, basedataFilter);
                supplierInfos.putAll(supplierInfo);
            }
        }
        logger.info("PlanScopehelper \u67e5\u8be2\u8ba1\u5212\u8303\u56f4\u4ed3\u5e93\u5b9a\u4e49\u7269\u6599\u4e0e\u8ba1\u5212\u8303\u56f4\u5173\u7cfb\u7ed3\u675f total cost:" + (System.currentTimeMillis() - startdate));
        // Only rows bound to a non-zero warehouse reach this pass; all others keep the value
        // written by their source helper.
        for (Map.Entry<String, Long> keyWarehouse : keyWarehouses.entrySet()) {
            String key = keyWarehouse.getKey();
            Long warehouseId = keyWarehouse.getValue();
            Long materialInfoId = entrymaterialIdMap.get(key);
            DynamicObject materialInfo = materialmftinfos.get(materialInfoId);
            if (materialInfo == null) {
                continue;
            }
            DynamicObject material = materialInfo.getDynamicObject("masterid");
            Long materialId = material.getLong("id");
            Long orgId = entrysupplyorgIdMap.get(key);
            // Same concatenation as getSupplierInfo's key, e.g. material 2001, org 100, warehouse
            // 7 give "20011007"; the org must be the row's effective organization from
            // entrysupplyorgIdMap.
            String supplierInfoKey = materialId + "" + orgId + "" + warehouseId;
            Map<String, Long> supplierInfo = supplierInfos.get(supplierInfoKey);
            // A plan-scope hit counts only when it names a non-zero warehouse; then its org,
            // warehouse and location replace whatever the source helper wrote.
            if (supplierInfo != null && !supplierInfo.isEmpty() && supplierInfo.get("entrywarehouse") != 0) {
                updateSupplyInfoPlanScope(supplyInfo, key, supplierInfo);
                continue;
            }
            // 找不到，再找仓库所在物料清册页签的值
            Map<String, Long> map = supplyInfoMft.get(key);
            if (map != null && !map.isEmpty() && map.get("entrywarehouse") != 0) {
                // 先利用库存组织、生产工厂上面取的仓库、库位
                supplyInfo.put(key, map);
                // 仓库不为空，再判断，是否在计划范围存在，存了，使用计划范围的（重新赋值）
                Long entrywarehouse = map.get("entrywarehouse");
                // For D rows this second lookup uses the material info's warehouse (9 in the
                // example above) instead of the version's, so a plan-scope supplier for that
                // warehouse can still override.
                String supplierKey = materialId + "" + orgId + "" + entrywarehouse;
                Map<String, Long> supplier = supplierInfos.get(supplierKey);
                if (supplier != null && !supplier.isEmpty() && supplier.get("entrywarehouse") != 0) {
                    updateSupplyInfoPlanScope(supplyInfo, key, supplier);
                }
            }
        }
        return supplyInfo;
    }

    /**
     * 更新计划范围高级供货的信息
     */
    private static void updateSupplyInfoPlanScope(Map<String, Map<String, Long>> supplyInfo, String key,
                                                  Map<String, Long> supplierInfo) {
        // Copies the supplier values into the row, renaming entrysupplyorgunitid to entrysupplyorg
        // so every source leaves the same three keys; all three are overwritten, null included,
        // and the row map is created if missing.
        Long entrysupplyorgunit = supplierInfo.get("entrysupplyorgunitid");
        Long entrywarehouse = supplierInfo.get("entrywarehouse");
        Long entrylocation = supplierInfo.get("entrylocation");
        Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
        supplyInfoMap.put("entrysupplyorg", entrysupplyorgunit);
        supplyInfoMap.put("entrywarehouse", entrywarehouse);
        supplyInfoMap.put("entrylocation", entrylocation);
    }

    /**
     * 更新物料BOM的信息
     */
    private static void updateSupplyInfoBomEntry(Map<String, Map<String, Long>> supplyInfo, String key,
                                                 DynamicObject bomEntry, Map<Long, Set<Long>> materialWarehouse,
                                                 Long materialId, Map<String, Long> keyWarehouses) {
        // Reads the BOM entry's supply fields through getPkId(Object), so a reference or a raw
        // Long id both work and anything else becomes 0.
        Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
        Long warehouseId = getPkId(bomEntry.get("entrywarehouse"));
        supplyInfoMap.put("entrysupplyorg", getPkId(bomEntry.get("entrysupplyorg")));
        supplyInfoMap.put("entrywarehouse", getPkId(bomEntry.get("entrywarehouse")));
        supplyInfoMap.put("entrylocation", getPkId(bomEntry.get("entrylocation")));
        // A zero warehouse is not queued, so the row keeps the BOM values with no plan-scope
        // override.
        if (warehouseId == 0L) {
            return;
        }
        Set<Long> materials = materialWarehouse.computeIfAbsent(warehouseId, k -> new HashSet<>());
        materials.add(materialId);
        // With a null keyWarehouses the warehouse joins the query set but the row is not bound to
        // it.
        if (keyWarehouses == null) {
            return;
        }
        keyWarehouses.put(key, warehouseId);
    }

    /**
     * 初始化
     */
    private static void initializeSupplyInfo(Map<String, Map<String, Long>> supplyInfo, List<String> keys) {
        // Gives each key a fresh map with supply org, warehouse and location all 0L, replacing any
        // map already stored for that key.
        for (String key : keys) {
            Map<String, Long> supplyInfoMap = new HashMap<>(3);
            supplyInfoMap.put("entrysupplyorg", 0L);
            supplyInfoMap.put("entrywarehouse", 0L);
            supplyInfoMap.put("entrylocation", 0L);
            supplyInfo.put(key, supplyInfoMap);
        }
    }

    /**
     * 更新计划物料清册的信息
     */
    private static void updateSupplyInfoMaterialMft(Map<String, Map<String, Long>> supplyInfo, String key,
                                                    DynamicObject entryMaterialMft, Map<Long, Set<Long>> materialWarehouse,
                                                    Long materialId, Map<String, Long> keyWarehouses) {
        // Writes the material info's supply org, warehouse and location as ids, 0L for any that
        // are empty; the three update helpers share this shape and differ only in the source
        // fields.
        Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
        DynamicObject supplyorgunitid = entryMaterialMft.getDynamicObject("supplyorgunitid");
        DynamicObject warehouse = entryMaterialMft.getDynamicObject("warehouse");
        DynamicObject location = entryMaterialMft.getDynamicObject("location");
        Long warehouseId = warehouse == null ? 0 : warehouse.getLong("id");
        supplyInfoMap.put("entrysupplyorg", supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id"));
        supplyInfoMap.put("entrywarehouse", warehouseId);
        supplyInfoMap.put("entrylocation", location == null ? 0L : location.getLong("id"));
        if (warehouseId == 0L) {
            return;
        }
        Set<Long> materials = materialWarehouse.computeIfAbsent(warehouseId, k -> new HashSet<>());
        materials.add(materialId);
        // The D branch passes null here so the material info's warehouse is queried but does not
        // become the row's bound warehouse.
        if (keyWarehouses == null) {
            return;
        }
        keyWarehouses.put(key, warehouseId);
    }

    /**
     * 更新生产版本的信息
     */
    private static void updateSupplyInfoManuVersion(Map<String, Map<String, Long>> supplyInfo, String key,
                                                    DynamicObject manuVersiontInfo, Map<Long, Set<Long>> materialWarehouse,
                                                    Long materialId, Map<String, Long> keyWarehouses) {
        // Reads the sup* fields loaded on the versions earlier; a missing field becomes 0L.
        DynamicObject supplyorgunitid = manuVersiontInfo.getDynamicObject("supstockorgid");
        Long entrysupplyorgunitid = supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id");
        DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
        Long entrywarehouseId = warehouse == null ? 0L : warehouse.getLong("id");
        DynamicObject location = manuVersiontInfo.getDynamicObject("suplocationid");
        Long entrylocationId = location == null ? 0L : location.getLong("id");
        Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
        supplyInfoMap.put("entrysupplyorg", entrysupplyorgunitid);
        supplyInfoMap.put("entrywarehouse", entrywarehouseId);
        supplyInfoMap.put("entrylocation", entrylocationId);
        // Unlike the BOM and material helpers this one has no null check on keyWarehouses, so
        // callers must pass a non-null map whenever the version has a warehouse.
        if (entrywarehouseId == 0L) {
            return;
        }
        Set<Long> materials = materialWarehouse.computeIfAbsent(entrywarehouseId, k -> new HashSet<>());
        materials.add(materialId);
        keyWarehouses.put(key, entrywarehouseId);
    }

    /**
     * 查询物料信息，优先取创建组织为当前组织的数据，否则取id最小的数据
     */
    public static Map<Object, DynamicObject> getMaterialMftInfos(List<Long> materialIds, Long orgId, String entityKey, String selectFields) {
        // Returns null for a null or empty id list, a zero org or a blank entity key; orgId must
        // not be null because it is unboxed for the comparison.
        if (null == materialIds || materialIds.size() == 0 || orgId == 0 || StringUtils.isBlank(entityKey)) {
            return null;
        }
        Map<Object, DynamicObject> materialPlanMaps = new HashMap<>(materialIds.size());
        long starttime = System.currentTimeMillis();
        // Only audited ("C") and enabled records visible to the organization under base-data rules
        // are candidates; several records per material are possible.
        QFilter qFilterMater = new QFilter("masterid", "in", materialIds);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
        Map<Object, DynamicObject> data;
        data = BusinessDataServiceHelper.loadFromCache(entityKey,
                selectFields,
                new QFilter[]{qFilterMater, qFilterStatus, qFilterOrg, qFilterEnable});
        // datas indexes the records by pk; materialdatas groups them material pk → record pk →
        // record for the smallest-id fallback.
        Map<Object, DynamicObject> datas = Maps.newHashMapWithExpectedSize(data.size());
        Map<Object, Map<Object, DynamicObject>> materialdatas = Maps.newHashMapWithExpectedSize(data.size());
        for (DynamicObject dobj : data.values()) {
            datas.put(dobj.getPkValue(), dobj);
            DynamicObject material = dobj.getDynamicObject("masterid");
            materialdatas.computeIfAbsent(material.getPkValue(), k -> {
                return new HashMap<>();
            }).put(dobj.getPkValue(), dobj);
        }
        Map<String, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrgData(datas);
        for (Long matrialId : materialIds) {
            // Looks up the record created by this organization, e.g. org 100 and material 2001
            // give key "100_2001".
            DynamicObject materialPlan = createOrgMaterialInfoMap.get(orgId + _SPLIT_ + matrialId);
            if (materialPlan == null) {
                continue;
            }
            materialPlanMaps.put(matrialId, materialPlan);
        }
        // The caller's list is modified: ids matched by creating organization are removed, leaving
        // only those still unresolved.
        materialIds.removeAll(materialPlanMaps.keySet());
        if (materialIds.size() == 0) {
            // When every material matched by creating organization the method returns here, before
            // the elapsed-time log.
            return materialPlanMaps;
        }
        for (Long matrialId : materialIds) {
            Map<Object, DynamicObject> map = materialdatas.get(matrialId);
            // Remaining materials take the candidate with the smallest pk; a material with no
            // candidate gets a null value in the result.
            DynamicObject plan = getDataByIdMin(map);
            materialPlanMaps.put(matrialId, plan);
        }
        long endtime = System.currentTimeMillis();
        logger.info("planorder-insert-getMaterialInfo,\u83b7\u53d6\u7269\u6599\u751f\u4ea7\u4fe1\u606f\uff0c\u8017\u65f6" + (endtime - starttime) + "ms");

        return materialPlanMaps;
    }


    public static Map<String, DynamicObject> getDataByCreateOrgData(Map<Object, DynamicObject> datas) {
        // Indexes records by "createOrgPk_materialPk"; if two records share both, the one iterated
        // later replaces the earlier. createorg and masterid must be set on every record.
        Map<String, DynamicObject> map = Maps.newHashMapWithExpectedSize(datas.size());
        for (DynamicObject data : datas.values()) {
            DynamicObject createorg = data.getDynamicObject("createorg");
            DynamicObject material = data.getDynamicObject("masterid");
            map.put(createorg.getPkValue() + _SPLIT_ + material.getPkValue(), data);
        }
        return map;
    }


    public static DynamicObject getDataByIdMin(Map<Object, DynamicObject> data) {
        // Picks the record whose key sorts first in natural order, e.g. keys 30, 12, 45 give the
        // record under 12; the keys must be mutually comparable, and a null or empty map gives
        // null.
        DynamicObject plan = null;
        if (data != null && data.size() > 0) {
            TreeSet<Object> ts = new TreeSet<Object>(data.keySet());
            ts.comparator();
            Object id = ts.first();
            plan = data.get(id);
        }
        return plan;
    }


    /**
     * 查询仓库所属的计划范围，优先取当前组织创建的数据
     */
    public static Map<Long, Long> getPlanscopeBywarehouses(Set<Long> warehouseIds, Long orgId) {
        Long startdate = System.currentTimeMillis();
        logger.info("PlanScopehelper getPlanscopeBywarehouses \u67e5\u8be2\u8ba1\u5212\u8303\u56f4\u4ed3\u5e93\u5b9a\u4e49\u5f00\u59cb");
        Map<Long, Long> inwareInfo = new HashMap<>(16);
        // Only audited, enabled, effective ("A") warehouse links visible to the organization
        // count; the rest of the method reduces them to one plan scope per warehouse.
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEffectuate = new QFilter("effectuate_type", "=", "A");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterWarehouse = new QFilter("warehouse", "in", warehouseIds);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, orgFilter, qFilterWarehouse, qFilterEffectuate};
        Map<Long, Map<Long, Long>> createorgInwareInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,createorg,planscope,warehouse", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                // Column 0 is id, so 1 is createorg, 2 planscope and 3 warehouse; the indexes must
                // follow the select list.
                Long createorgid = row.getLong(1);
                Long planscope = row.getLong(2);
                Long warehouse = row.getLong(3);
                // Rows are grouped warehouse → creating org → plan scope; a second row with the
                // same warehouse and creating org replaces the first.
                Map<Long, Long> inwareInfoMap = createorgInwareInfo.computeIfAbsent(warehouse, k -> new HashMap<>(16));
                inwareInfoMap.put(createorgid, planscope);
            }
        }
        for (Map.Entry<Long, Map<Long, Long>> createorgsupplier : createorgInwareInfo.entrySet()) {
            Long key = createorgsupplier.getKey();
            Map<Long, Long> value = createorgsupplier.getValue();
            // The plan scope created by the requesting organization wins; a null or zero value
            // falls back to the first entry the HashMap yields. Example: warehouse 7 with org 100
            // → scope 3 and org 200 → scope 4 gives 4 for org 200, and 3 or 4 for any other org.
            Long planscopeId = value.get(orgId);
            if ((planscopeId == null || planscopeId.equals(0L)) && value.size() > 0) {
                Iterator<Map.Entry<Long, Long>> it = value.entrySet().iterator();
                planscopeId = it.next().getValue();
            }
            inwareInfo.put(key, planscopeId);
        }
        logger.info("PlanScopehelper getPlanscopeBywarehouses \u67e5\u8be2\u8ba1\u5212\u8303\u56f4\u4ed3\u5e93\u5b9a\u4e49\u7ed3\u675f cost:" + (System.currentTimeMillis() - startdate));
        return inwareInfo;
    }


    /**
     * 查询物料在计划范围中的供货组织、仓库和仓位
     *
     * @param basedataFilter 基础数据权限过滤
     */
    public static Map<String, Map<String, Long>> getSupplierInfo(Long planScopeId, Long orgId, Long warehouseId, Set<Long> materialIds, QFilter basedataFilter) {
        Long startdate = System.currentTimeMillis();
        logger.info("PlanScopehelper getSupplierInfo \u67e5\u8be2\u7269\u6599\u4e0e\u8ba1\u5212\u8303\u56f4\u5173\u7cfb\u8868\u5f00\u59cb");
        Map<String, Map<String, Long>> supplierInfo = new HashMap<>(16);
        // Material entries must be audited, enabled, visible under the passed base-data filter and
        // have an active ("1") entry for this plan scope; materialIds is expected to be non-empty.
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterMaterial = new QFilter("material", "in", materialIds);
        QFilter qFilterPlanscope = new QFilter("entrymatplanscop.planscope", "=", planScopeId);
        QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing", "=", "1");
        QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, qFilterMaterial, basedataFilter,
                qFilterPlanscope, qFilterStartUseing};
        Map<String, Map<Long, Map<String, Long>>> createorgsupplierInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
                "id,createorg,entrymatplanscop.supplier_org,entrymatplanscop.supplier_warehouse,"
                        + "entrymatplanscop.supplier_shipping,material", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                // Column 0 is id; 1 createorg, 2 supplier org, 3 supplier warehouse, 4 supplier
                // location, 5 material, matching the select list.
                Long createorgid = row.getLong(1);
                Long supplier_org = row.getLong(2);
                Long supplier_warehouse = row.getLong(3);
                Long supplier_shipping = row.getLong(4);
                Long materialId = row.getLong(5);
                // The key uses the queried warehouse, not the supplier warehouse in the row, so
                // callers look it up with the warehouse they started from while the value may name
                // another warehouse.
                Map<Long, Map<String, Long>> computeIfAbsent = createorgsupplierInfo.computeIfAbsent(materialId + "" + orgId + "" + warehouseId, k -> new HashMap<>(16));
                // Per key and creating org the last row wins when a material has several matching
                // entries.
                Map<String, Long> supplierInfoMap = computeIfAbsent.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                supplierInfoMap.put("entrysupplyorgunitid", supplier_org);
                supplierInfoMap.put("entrywarehouse", supplier_warehouse);
                supplierInfoMap.put("entrylocation", supplier_shipping);
            }
        }
        for (Map.Entry<String, Map<Long, Map<String, Long>>> createorgsupplier : createorgsupplierInfo.entrySet()) {
            String key = createorgsupplier.getKey();
            Map<Long, Map<String, Long>> value = createorgsupplier.getValue();
            // The requesting organization's values win; otherwise the loop takes the first group
            // the HashMap yields and stops.
            Map<String, Long> supplierInfoMap = value.get(orgId);
            if ((supplierInfoMap == null || supplierInfoMap.isEmpty()) && value.size() > 0) {
                for (Map.Entry<Long, Map<String, Long>> entry : value.entrySet()) {
                    if (supplierInfoMap == null || supplierInfoMap.isEmpty()) {
                        supplierInfoMap = entry.getValue();
                        break;
                    }
                }
            }
            supplierInfo.put(key, supplierInfoMap);
        }
        logger.info("PlanScopehelper getSupplierInfo \u67e5\u8be2\u7269\u6599\u4e0e\u8ba1\u5212\u8303\u56f4\u5173\u7cfb\u8868\u7ed3\u675f cost:" + (System.currentTimeMillis() - startdate));
        return supplierInfo;
    }

    /**
     * 是否启用计划范围，结果按线程缓存
     *
     * @return boolean
     */
    public static boolean isUsePlanscope() {
        // The first call on a thread asks the remote plan-scope service; later calls on that
        // thread return the stored answer without calling again.
        Boolean isEnablePlanScope = isEnablePlanScopeCache.get();
        if (null == isEnablePlanScope) {
            isEnablePlanScopeCache.set((Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService", "isEnablePlanScope", new Object[]{}));
        }
        return isEnablePlanScopeCache.get();
    }

    /**
     * 加载计划信息引用的供应网络
     */
    public static Map<Object, DynamicObject> getSupplynetworkMap(Collection<DynamicObject> values) {
        // Null or empty input gives an empty map without querying.
        if (values == null || values.isEmpty()) {
            return new HashMap<>(16);
        }
        Set<Long> supplynetworkIdSet = new HashSet<>(16);
        for (DynamicObject planInfo : values) {
            DynamicObject supplynetwork = planInfo.getDynamicObject("supplynetwork");
            if (supplynetwork != null) {
                // The pk is cast to Long, so supply networks must have Long primary keys.
                supplynetworkIdSet.add((Long) supplynetwork.getPkValue());
            }
        }
        // Loads the networks once, with the orgentry fields that isNotExistRuleC reads, keyed by
        // network pk.
        return BusinessDataServiceHelper.loadFromCache("mrp_definitionsupply",
                "number,defsupplytype,orgentry.supplyorg,orgentry.supplyproportion,orgentry.supplyrule,orgentry.supplyorgtype", new QFilter[]{
                        new QFilter("id", "in", supplynetworkIdSet),});
    }

    /**
     * 供应网络中是否不存在供应组织为该生产组织且供应规则为C的分录
     */
    public static boolean isNotExistRuleC(DynamicObject supplynetworkNew, Object mftOrgId) {
        // A null network counts as having no matching entry and yields true.
        if (supplynetworkNew != null) {
            DynamicObjectCollection orgentrys = supplynetworkNew.getDynamicObjectCollection("orgentry");
            for (DynamicObject orgentry : orgentrys) {
                String supplyrule = orgentry.getString("supplyrule");
                DynamicObject supplyorg = orgentry.getDynamicObject("supplyorg");
                // Ids are compared as strings so a Long pk and a String id still match; e.g.
                // mftOrgId 100 and an entry with rule "C" and supply org 100 return false.
                if ("C".equals(supplyrule) && supplyorg.getPkValue().toString().equals(mftOrgId.toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 查询组织的计划范围，优先取当前组织创建的数据
     */
    public static Long getPlanScope(Long orgId) {
        // Stays 0 when no link matches the filters.
        Long planScopeId = 0L;
        QFilter qFilterStatus = new QFilter("planscope.status", "=", "C");
        QFilter qFilterEnable = new QFilter("planscope.enable", "=", "1");
        QFilter qFilterEffect = new QFilter("effectuate_type", "=", "A");
        QFilter qFilterPlanscopeType = new QFilter("planscope.type", "=", "A");
        // The filter already requires the plan scope's creating organization to be orgId; the loop
        // below checks the link record's own creating organization.
        QFilter qFilterorg = new QFilter("planscope.createorg", "=", orgId);
        QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, qFilterorg, qFilterEffect, qFilterPlanscopeType};

        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,createorg,planscope", filters, null)) {
            // Returns at the first link created by orgId; otherwise the plan scope of the last row
            // read is returned, and with no ordering given that row is not fixed.
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long planscopeid = row.getLong(2);
                planScopeId = planscopeid;
                if (createorgid.equals(orgId)) {
                    return planScopeId;
                }
            }
        }
        return planScopeId;
    }

    /**
     * 获取默认的入库组织、仓库和仓位
     */
    public static Map<String, Long> getDefInwareInfo(DynamicObject planscope, DynamicObject material, DynamicObject supplyOrg) {
        // inwarorg is not preset, so the A branch and the final checks are what add it.
        Map<String, Long> inwareInfo = new HashMap<>(3);
        inwareInfo.put("inwarehouse", 0L);
        inwareInfo.put("inwarelocation", 0L);
        if (planscope == null || supplyOrg == null || material == null) {
            return inwareInfo;
        }
        DynamicObject materialMftInfo = MaterialMftQueryHelper.getDataCacheByMaterial(material, supplyOrg);
        // Type A reads inbound org, warehouse and location from the material info; type B reads
        // them from plan-scope data; any other type keeps the zero defaults.
        String type = planscope.getString("type");
        Long planScopeId = planscope.getLong("id");
        Long supplyOrgId = supplyOrg.getLong("id");
        Long materialId = material.getLong("id");
        if ("A".equals(type)) {
            if (materialMftInfo != null) {
                DynamicObject inwarorg = materialMftInfo.getDynamicObject("inwarorg");
                DynamicObject inwarehouse = materialMftInfo.getDynamicObject("inwarehouse");
                DynamicObject inwarelocation = materialMftInfo.getDynamicObject("inwarelocation");
                inwareInfo.put("inwarorg", inwarorg == null ? 0 : inwarorg.getLong("id"));
                inwareInfo.put("inwarehouse", inwarehouse == null ? 0 : inwarehouse.getLong("id"));
                inwareInfo.put("inwarelocation", inwarelocation == null ? 0 : inwarelocation.getLong("id"));
            }
        } else if ("B".equals(type)) {
            inwareInfo = getInwareInfo(planScopeId, supplyOrgId, materialId);
            // When the material entry has no result, or a zero warehouse, the plan scope's
            // inbound-warehouse links are used instead; those carry no location.
            if (inwareInfo == null || inwareInfo.get("inwarehouse") == 0) {
                inwareInfo = getInwareInfoByPlanscope(planScopeId, supplyOrgId, Boolean.TRUE);
            }
        }
        // Fills any missing key with 0L so callers can unbox the three values; a null map from the
        // type B fallback is returned as null.
        if (inwareInfo != null && inwareInfo.get("inwarorg") == null) {
            inwareInfo.put("inwarorg", 0L);
        }
        if (inwareInfo != null && inwareInfo.get("inwarehouse") == null) {
            inwareInfo.put("inwarehouse", 0L);
        }
        if (inwareInfo != null && inwareInfo.get("inwarelocation") == null) {
            inwareInfo.put("inwarelocation", 0L);
        }
        return inwareInfo;
    }

    /**
     * 获取默认的入库组织、仓库和仓位
     *
     * @param supplyOrgId 生产组织id
     */
    public static Map<String, Long> getDefInwareInfo(DynamicObject planscope, Long materialId, Long supplyOrgId) {
        // Unlike the DynamicObject overload, nothing fills missing keys at the end: a type A row
        // without material info returns an empty map, and the type B fallback may lack
        // inwarelocation or be null.
        Map<String, Long> inwareInfo = new HashMap<>(3);
        if (planscope == null || supplyOrgId == null || materialId == null) {
            inwareInfo.put("inwarorg", 0L);
            inwareInfo.put("inwarehouse", 0L);
            inwareInfo.put("inwarelocation", 0L);
            return inwareInfo;
        }
        DynamicObject materialMftInfo = MaterialMftQueryHelper.getDataCacheByMaterialID(materialId, supplyOrgId, null);
        String type = planscope.getString("type");
        Long planScopeId = planscope.getLong("id");
        if ("A".equals(type)) {
            if (materialMftInfo != null) {
                DynamicObject inwarorg = materialMftInfo.getDynamicObject("inwarorg");
                DynamicObject inwarehouse = materialMftInfo.getDynamicObject("inwarehouse");
                DynamicObject inwarelocation = materialMftInfo.getDynamicObject("inwarelocation");
                inwareInfo.put("inwarorg", inwarorg == null ? 0 : inwarorg.getLong("id"));
                inwareInfo.put("inwarehouse", inwarehouse == null ? 0 : inwarehouse.getLong("id"));
                inwareInfo.put("inwarelocation", inwarelocation == null ? 0 : inwarelocation.getLong("id"));
            }
        } else if ("B".equals(type)) {
            inwareInfo = getInwareInfo(planScopeId, supplyOrgId, materialId);
            if (inwareInfo == null || inwareInfo.get("inwarehouse") == 0) {
                inwareInfo = getInwareInfoByPlanscope(planScopeId, supplyOrgId, true);
            }
        }
        return inwareInfo;
    }

    public static Map<String, Long> getInwareInfoByPlanscope(Long planscopeId, Long orgId, Boolean isIninvWhs) {
        // Ignored: the group chosen below replaces this map, and the result is null when no link
        // matches.
        Map<String, Long> inwareInfo = new HashMap<>(16);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEffectuate = new QFilter("effectuate_type", "=", "A");
        // isIninvWhs restricts links to those whose is_ininv_whs flag equals the argument;
        // getDefInwareInfo always passes true.
        QFilter qFilterIsIninvWhs = new QFilter("is_ininv_whs", "=", isIninvWhs);
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterWarehouse = new QFilter("planscope", "=", planscopeId);
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, basedataFilter, qFilterWarehouse, qFilterEffectuate, qFilterIsIninvWhs};
        Map<Long, Map<String, Long>> createorgInwareInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,createorg,warehouse,invorg", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long warehouse = row.getLong(2);
                Long in_storage_org = row.getLong(3);
                // Only invorg and warehouse are read, so the returned map carries inwarorg and
                // inwarehouse but no inwarelocation.
                Map<String, Long> inwareInfoMap = createorgInwareInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                inwareInfoMap.put("inwarorg", in_storage_org);
                inwareInfoMap.put("inwarehouse", warehouse);
            }
        }
        // The requesting organization's group wins; otherwise the first group the HashMap yields,
        // or null when no rows matched.
        inwareInfo = createorgInwareInfo.get(orgId);
        if ((inwareInfo == null || inwareInfo.isEmpty()) && createorgInwareInfo.size() > 0) {
            Iterator<Map.Entry<Long, Map<String, Long>>> it = createorgInwareInfo.entrySet().iterator();
            inwareInfo = it.next().getValue();
        }
        return inwareInfo;
    }

    /**
     * 查询物料在计划范围中的入库组织、仓库和仓位，优先取当前组织创建的数据
     */
    public static Map<String, Long> getInwareInfo(Long planScopeId, Long orgId, Long materialId) {
        // Ignored like in the method above; the result is the chosen group or null.
        Map<String, Long> inwareInfo = new HashMap<>(16);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterMaterial = new QFilter("material", "=", materialId);
        QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing", "=", "1");
        QFilter qFilterPlanscope = new QFilter("entrymatplanscop.planscope", "=", planScopeId);
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_MATPLANSCOP, orgId);
        QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, qFilterMaterial, basedataFilter, qFilterPlanscope, qFilterStartUseing};
        Map<Long, Map<String, Long>> createorgInwareInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
                "id,createorg,entrymatplanscop.in_storage_org,entrymatplanscop.in_storage_warehouse,entrymatplanscop.in_storage_shipping", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                // Column 0 is id; 1 createorg, then inbound org, warehouse and location in
                // select-list order.
                Long createorgid = row.getLong(1);
                Long in_storage_org = row.getLong(2);
                Long in_storage_warehouse = row.getLong(3);
                Long in_storage_shipping = row.getLong(4);
                // A creating org with several matching rows keeps the values of the last row read.
                Map<String, Long> inwareInfoMap = createorgInwareInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                inwareInfoMap.put("inwarorg", in_storage_org);
                inwareInfoMap.put("inwarehouse", in_storage_warehouse);
                inwareInfoMap.put("inwarelocation", in_storage_shipping);
            }
        }
        inwareInfo = createorgInwareInfo.get(orgId);
        if ((inwareInfo == null || inwareInfo.isEmpty()) && createorgInwareInfo.size() > 0) {
            Iterator<Map.Entry<Long, Map<String, Long>>> it = createorgInwareInfo.entrySet().iterator();
            inwareInfo = it.next().getValue();
        }
        return inwareInfo;
    }

    /**
     * 设置入库组织、仓库和仓位
     */
    public static void setInWarInfo(IDataModel iDataModel, Long orgId, Long masterid, int rowIndex) {
        // With material info that names an inbound org, org, warehouse and location are copied
        // both to the header fields (no row index) and to the row at rowIndex.
        DynamicObject materialMftInfo = MaterialMftQueryHelper.getDataCacheByMaterialID(masterid, orgId, null);
        if (materialMftInfo != null && materialMftInfo.get("inwarorg") != null) {
            DynamicObject inwarehouse = materialMftInfo.getDynamicObject("inwarehouse");
            DynamicObject inwarelocation = materialMftInfo.getDynamicObject("inwarelocation");
            iDataModel.setValue("entryinwardept", materialMftInfo.get("inwarorg"));
            iDataModel.setValue("inwardept", materialMftInfo.get("inwarorg"), rowIndex);
            iDataModel.setValue("entrywarehouse", inwarehouse);
            iDataModel.setValue("warehouse", inwarehouse, rowIndex);
            iDataModel.setValue("entrylocation", inwarelocation);
            iDataModel.setValue("location", inwarelocation, rowIndex);
        } else {
            // Otherwise only the inbound org is set: orgId itself when it is among the candidate
            // orgs, else the first candidate; an empty candidate list leaves both fields
            // unchanged.
            List<Long> inwareOrgFilter = getInwareOrgFilter(orgId);
            if (!inwareOrgFilter.isEmpty()) {
                if (inwareOrgFilter.contains(orgId)) {
                    iDataModel.setValue("entryinwardept", orgId);
                    iDataModel.setValue("inwardept", orgId, rowIndex);
                } else {
                    iDataModel.setValue("entryinwardept", inwareOrgFilter.get(0));
                    iDataModel.setValue("inwardept", inwareOrgFilter.get(0), rowIndex);
                }
            }
        }
    }

    /**
     * Lists the plan scope of every link created exactly by orgId, with no base-data fallback; a
     * plan scope linked to several warehouses appears once per link.
     */
    public static List<Long> getPlanScopes(Long orgId) {
        List<Long> planScopeIds = new ArrayList<>();
        QFilter qFilterStatus = new QFilter("planscope.status", "=", "C");
        QFilter qFilterEnable = new QFilter("planscope.enable", "=", "1");
        QFilter qFilterEffect = new QFilter("effectuate_type", "=", "A");
        QFilter qFilterPlanscopeType = new QFilter("planscope.type", "=", "A");
        QFilter basedataFilter = new QFilter("createorg", "=", orgId);
        QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, basedataFilter, qFilterEffect, qFilterPlanscopeType};

        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,createorg,planscope", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long planscopeid = row.getLong(2);
                planScopeIds.add(planscopeid);
            }
        }
        return planScopeIds;
    }

    /**
     * 查询物料的计划范围
     *
     * @param orgId      生产组织id
     * @param materialId 物料
     * @return 计划范围
     */
    public static List<Long> getPlanScopes(Long orgId, Long materialId) {
        // Overload without an extra condition on the material filter.
        return getPlanScopes(orgId, materialId, (QFilter) null);
    }

    /**
     * 查询物料的计划范围，优先取当前组织创建的数据
     *
     * @param orgId      生产组织id
     * @param materialId 物料
     * @return 计划范围
     */
    public static List<Long> getPlanScopes(Long orgId, Long materialId, QFilter qFilterInterAssist) {
        List<Long> planScopeIds = new ArrayList<>(16);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterMaterial = new QFilter("material", "=", materialId);
        // The extra condition is joined onto the material filter so it applies together with the
        // material match.
        if (qFilterInterAssist != null) {
            qFilterMaterial.and(qFilterInterAssist);
        }
        QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing", "=", "1");
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_MATPLANSCOP, orgId);
        QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, qFilterMaterial, orgFilter, qFilterStartUseing};
        Map<Long, List<Long>> createorgplanScopeMap = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
                "id,createorg,entrymatplanscop.planscope", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long planScopeId = row.getLong(2);
                List<Long> planScopeList = createorgplanScopeMap.computeIfAbsent(createorgid, k -> {
                    return new ArrayList<Long>(16);
                });
                planScopeList.add(planScopeId);
            }
        }
        // Returns the requesting organization's list, else the first group the HashMap yields, or
        // null when no rows matched.
        planScopeIds = createorgplanScopeMap.get(orgId);
        if ((planScopeIds == null || planScopeIds.isEmpty()) && createorgplanScopeMap.size() > 0) {
            Iterator<Map.Entry<Long, List<Long>>> it = createorgplanScopeMap.entrySet().iterator();
            planScopeIds = it.next().getValue();
        }
        return planScopeIds;
    }

    /**
     * 组织是否为核算组织
     */
    private static boolean checkOrgIsAccount(Long orgid) {
        // The organization must load from cache; its fisaccounting flag decides the branch in
        // getInwareOrgFilter.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }

    private static List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<>();
        // An accounting organization takes its own getAllToOrg result; any other organization
        // first looks for its from-orgs and uses the first one.
        if (checkOrgIsAccount(mftOrg)) {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                // Without from-orgs the company of the organization is used, or 0 when none is
                // found, and the candidates are that company's getAllToOrg result.
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                Object fromOrg = map != null && !map.isEmpty() ? map.get("id") : 0L;
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }

    /**
     * 物料变更后校验物料计划信息的内协属性和供应网络
     */
    public static String validateAfterMaterialChanged(DynamicObject entryRowEntity, DynamicObject material, Map<Long, Map<Object, DynamicObject>> planMaterialMap, Map<Object, DynamicObject> supplynetworkMap, DynamicObject mtfOrg, DynamicObject entrustdept) {
        // Returns "" when every check passes; if several apply, the message set last is returned.
        String errorInfo = "";
        if (material != null) {
            Long masterId = (Long) material.getDynamicObject("masterid").getPkValue();
            String supplyrule = entryRowEntity.getString("supplyrule");
            Long innerTypeOrgId = innerTypeOrgId(entryRowEntity, mtfOrg, entrustdept);
            // planMaterialMap must hold a map for the organization chosen by innerTypeOrgId, or
            // this line throws; the plan material itself may be missing.
            DynamicObject planMaterial = planMaterialMap.get(innerTypeOrgId).get(masterId);
            // With rule "C" and an entrusting organization: a missing plan material, a
            // materialattr other than "10060", or a "10060" plan whose network lacks a rule-C
            // entry for the production org or has no network, each yields its own message.
            if ("C".equals(supplyrule) && entrustdept != null) {
                if (planMaterial == null) {
                    errorInfo = String.format(ResManager.loadKDString("\u59d4\u6258\u7ec4\u7ec7\u4e0d\u4e3a\u7a7a\u65f6\uff0c\u5f53\u524d\u751f\u4ea7\u7ec4\u7ec7\u7684\u7269\u6599\uff08%1$s\uff09\uff0c\u5728\u59d4\u6258\u7ec4\u7ec7\uff08%2$s\uff09\u4e2d\u4e0d\u5b58\u5728\u53ef\u7528\u7684\u7269\u6599\u8ba1\u5212\u4fe1\u606f\u3002", "PlanScopeHelper_7", "bd-mpdm-common", new Object[]{}), material.getDynamicObject("masterid").getString("number"), entrustdept.getString("name"));
                }
                if (planMaterial != null && !"10060".equals(planMaterial.getString("materialattr"))) {
                    errorInfo = String.format(ResManager.loadKDString("\u5f53\u524d\u751f\u4ea7\u7ec4\u7ec7\u7684\u7269\u6599\uff08%1$s\uff09\uff0c\u5728\u59d4\u6258\u7ec4\u7ec7\uff08%2$s\uff09\u7269\u6599\u8ba1\u5212\u4fe1\u606f\u7684\u7269\u6599\u5c5e\u6027\u4e0d\u7b49\u4e8e\u5185\u534f\u4ef6\u3002", "PlanScopeHelper_8", "bd-mpdm-common", new Object[]{}), material.getDynamicObject("masterid").getString("number"), entrustdept.getString("name"));
                }
                if (planMaterial != null && "10060".equals(planMaterial.getString("materialattr"))) {
                    DynamicObject supplynetwork = planMaterial.getDynamicObject("supplynetwork");
                    if (supplynetwork != null) {
                        DynamicObject supplynetworkNew = supplynetworkMap.get(supplynetwork.getPkValue());
                        // The network is taken from supplynetworkMap, so that map must have been
                        // built (e.g. by getSupplynetworkMap) from the same plan materials.
                        if (isNotExistRuleC(supplynetworkNew, mtfOrg.getPkValue())) {
                            errorInfo = String.format(ResManager.loadKDString("\u5f53\u524d\u751f\u4ea7\u7ec4\u7ec7\u7684\u7269\u6599\uff08%1$s\uff09\uff0c\u5728\u59d4\u6258\u7ec4\u7ec7\uff08%2$s\uff09\u7269\u6599\u8ba1\u5212\u4fe1\u606f\u7684\u4f9b\u5e94\u7f51\u7edc\u4e2d\u4e0d\u5b58\u5728\u4f9b\u5e94\u7ec4\u7ec7\u4e3a\u201c%3$s\u201d\uff0c\u4f9b\u5e94\u89c4\u5219\u4e3a\u201c\u8de8\u7ec4\u7ec7\u5165\u5e93\u201d\u7684\u5206\u5f55\u3002", "PlanScopeHelper_9", "bd-mpdm-common", new Object[]{}), material.getDynamicObject("masterid").getString("number"), entrustdept.getString("name"), mtfOrg.getString("name"));
                        }
                    } else {
                        errorInfo = String.format(ResManager.loadKDString("\u5f53\u524d\u751f\u4ea7\u7ec4\u7ec7\u7684\u7269\u6599\uff08%1$s\uff09\uff0c\u5728\u59d4\u6258\u7ec4\u7ec7\uff08%2$s\uff09\u7269\u6599\u8ba1\u5212\u4fe1\u606f\u4e3a\u5185\u534f\u4ef6\uff0c\u4f9b\u5e94\u7f51\u7edc\u4e3a\u7a7a\uff0c\u8bf7\u4fee\u6539\u3002", "PlanScopeHelper_10", "bd-mpdm-common", new Object[]{}), material.getDynamicObject("masterid").getString("number"), entrustdept.getString("name"));
                    }
                }
            } else if (planMaterial != null && "10060".equals(planMaterial.getString("materialattr"))) {
                errorInfo = String.format(ResManager.loadKDString("\u4f9b\u5e94\u89c4\u5219\u4e3a\u7a7a\u6216\u8de8\u7ec4\u7ec7\u8c03\u62e8\uff0c\u4e0d\u5141\u8bb8\u5f55\u5165\u7269\u6599\u5c5e\u6027\uff08\u7269\u6599\u8ba1\u5212\u4fe1\u606f\uff09\u4e3a\u5185\u534f\u4ef6\u7684\u7269\u6599\uff08%1$s\uff09\u3002", "PlanScopeHelper_11", "bd-mpdm-common", new Object[]{}), material.getDynamicObject("masterid").getString("number"));
            }
        }
        return errorInfo;
    }

    /**
     * 委托组织不为空时，分录的供应规则默认为C
     */
    public static void setDefSupplyRule(IDataModel iDataModel) {
        // Only acts when the header has an entrusting organization; every row of treeentryentity
        // then gets supply rule "C".
        DynamicObject entrustdept = (DynamicObject) iDataModel.getValue("entrustdept");
        if (entrustdept != null) {
            DynamicObjectCollection entryEntity = iDataModel.getEntryEntity("treeentryentity");
            if (entryEntity.isEmpty()) {
                return;
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                iDataModel.setValue("supplyrule", "C", i);
            }
        }
    }

    /**
     * 根据仓库查询计划范围和入库组织，优先取当前组织创建的数据
     */
    public static Map<String, Long> getInwareInfoByInwarehouse(Long warehouseId, Long orgId) {
        Map<String, Long> inwareInfo = new HashMap<>(16);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEffectuate = new QFilter("effectuate_type", "=", "A");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterWarehouse = new QFilter("warehouse", "=", warehouseId);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, orgFilter, qFilterWarehouse, qFilterEffectuate};
        Map<Long, Map<String, Long>> createorgInwareInfo = new HashMap<>();
        // Column 1 is createorg, 2 planscope, 3 invorg; the result holds inwarorg and planscope,
        // not a warehouse.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS, "id,createorg,planscope,invorg", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long planscope = row.getLong(2);
                Long in_storage_org = row.getLong(3);
                Map<String, Long> inwareInfoMap = createorgInwareInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                inwareInfoMap.put("inwarorg", in_storage_org);
                inwareInfoMap.put("planscope", planscope);
            }
        }
        // The requesting organization's link wins; otherwise the first group the HashMap yields,
        // or null when the warehouse has no link.
        inwareInfo = createorgInwareInfo.get(orgId);
        if ((inwareInfo == null || inwareInfo.isEmpty()) && createorgInwareInfo.size() > 0) {
            Iterator<Map.Entry<Long, Map<String, Long>>> it = createorgInwareInfo.entrySet().iterator();
            inwareInfo = it.next().getValue();
        }
        return inwareInfo;
    }

    /**
     * 根据仓库查询计划范围和入库组织，优先取当前组织创建的数据
     */
    public static Map<String, Long> getInwareInfoByInwarehouse(Long warehouseId, Long orgId, Boolean isIninvWhs) {
        // Same as the two-argument overload, but only links whose is_ininv_whs flag equals
        // isIninvWhs are read.
        Map<String, Long> inwareInfo = new HashMap<>(16);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEffectuate = new QFilter("effectuate_type", "=", "A");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterWarehouse = new QFilter("warehouse", "=", warehouseId);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter qFilterIsIninvWhs = new QFilter("is_ininv_whs", "=", isIninvWhs);
        QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, orgFilter, qFilterWarehouse, qFilterEffectuate, qFilterIsIninvWhs};
        Map<Long, Map<String, Long>> createorgInwareInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS, "id,createorg,planscope,invorg", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long planscope = row.getLong(2);
                Long in_storage_org = row.getLong(3);
                Map<String, Long> inwareInfoMap = createorgInwareInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                inwareInfoMap.put("inwarorg", in_storage_org);
                inwareInfoMap.put("planscope", planscope);
            }
        }
        inwareInfo = createorgInwareInfo.get(orgId);
        if ((inwareInfo == null || inwareInfo.isEmpty()) && createorgInwareInfo.size() > 0) {
            Iterator<Map.Entry<Long, Map<String, Long>>> it = createorgInwareInfo.entrySet().iterator();
            inwareInfo = it.next().getValue();
        }
        return inwareInfo;
    }

    public static Map<Long, Map<String, Object>> getMaterialInwareInfo(Long orgId, Long entrustOrgId, Set<Long> masterIdSet) {
        Long tmpOrgId = orgId;
        // An entrusting organization that is null or 0 is ignored, e.g. entrust 0 and org 100 look
        // up org 100.
        if (null != entrustOrgId && !"0".equals(entrustOrgId.toString())) {
            tmpOrgId = entrustOrgId;
        }
        return getMaterialInwareInfo(tmpOrgId, masterIdSet);
    }

    public static Map<Long, Map<String, Object>> getMaterialInwareInfo(Long orgId, Set<Long> masterIdSet) {
        Map<Long, Map<String, Object>> materialInwareInfo = new HashMap<>(16);
        // The flag, the organization's plan scope and its type are fetched once per call and
        // shared by all materials; the plan scope is looked up even when plan scopes are disabled.
        boolean usePlanscope = isUsePlanscope();
        Long planScope = getPlanScope(orgId);
        DynamicObject planScopeDym = BusinessDataServiceHelper.loadSingleFromCache(planScope, "msplan_planscope", "type");
        for (Long masterId : masterIdSet) {
            // Every material starts with all four values at 0L, so each result map always has the
            // four keys.
            Map<String, Object> inwareInfoRes = new HashMap<>(16);
            inwareInfoRes.put("planscope", 0L);
            inwareInfoRes.put("inwarorg", 0L);
            inwareInfoRes.put("inwarehouse", 0L);
            inwareInfoRes.put("inwarelocation", 0L);
            if (usePlanscope) {
                inwareInfoRes.put("planscope", planScope);
                // With plan scopes enabled the result carries the plan scope id and whatever
                // getDefInwareInfo found; a null result keeps the zeros.
                Map<String, Long> inwareInfo = getDefInwareInfo(planScopeDym, masterId, orgId);
                if (inwareInfo != null) {
                    inwareInfoRes.put("inwarorg", inwareInfo.get("inwarorg"));
                    inwareInfoRes.put("inwarehouse", inwareInfo.get("inwarehouse"));
                    inwareInfoRes.put("inwarelocation", inwareInfo.get("inwarelocation"));
                }
            } else {
                DynamicObject materialMftInfo = MaterialMftQueryHelper.getDataCacheByMaterialID(masterId, orgId, null);
                // Without plan scopes the material info's inbound values are used, or else only an
                // inbound org from the candidate orgs, leaving warehouse and location at 0.
                if (materialMftInfo != null && materialMftInfo.get("inwarorg") != null) {
                    DynamicObject inwarehouse = materialMftInfo.getDynamicObject("inwarehouse");
                    DynamicObject inwarelocation = materialMftInfo.getDynamicObject("inwarelocation");
                    inwareInfoRes.put("inwarorg", getPkId(materialMftInfo.getDynamicObject("inwarorg")));
                    inwareInfoRes.put("inwarehouse", getPkId(inwarehouse));
                    inwareInfoRes.put("inwarelocation", getPkId(inwarelocation));
                } else {
                    List<Long> inwareOrgFilter = getInwareOrgFilter(orgId);
                    if (!inwareOrgFilter.isEmpty()) {
                        if (inwareOrgFilter.contains(orgId)) {
                            inwareInfoRes.put("inwarorg", orgId);
                        } else {
                            inwareInfoRes.put("inwarorg", inwareOrgFilter.get(0));
                        }
                    }
                }
            }
            // Values copied from partial maps may be null; they are reset to 0L so callers can
            // unbox them.
            if (inwareInfoRes.get("planscope") == null) {
                inwareInfoRes.put("planscope", 0L);
            }
            if (inwareInfoRes.get("inwarorg") == null) {
                inwareInfoRes.put("inwarorg", 0L);
            }
            if (inwareInfoRes.get("inwarehouse") == null) {
                inwareInfoRes.put("inwarehouse", 0L);
            }
            if (inwareInfoRes.get("inwarelocation") == null) {
                inwareInfoRes.put("inwarelocation", 0L);
            }
            materialInwareInfo.put(masterId, inwareInfoRes);
        }
        return materialInwareInfo;
    }

    public static Long getPkId(DynamicObject entrymaterial) {
        // A null reference gives 0.
        return entrymaterial == null ? 0 : entrymaterial.getLong("id");
    }

    public static Long getPkId(Object objDym) {
        // Accepts a reference or a raw Long id; anything else, including null, gives 0L. The
        // DynamicObject overload is picked when the argument's static type is DynamicObject.
        if (objDym instanceof DynamicObject) {
            return ((DynamicObject) objDym).getLong("id");
        }
        if (objDym instanceof Long) {
            return (Long) objDym;
        }
        return 0L;
    }

    /**
     * 供应规则为C且委托组织不为空时取委托组织，否则取生产组织
     */
    public static Long innerTypeOrgId(int row, IDataModel iDataModel) {
        // The header org must be set; the entrusting organization is used only when the row's
        // supply rule is "C".
        DynamicObject org = (DynamicObject) iDataModel.getValue("org");
        DynamicObject entrustdept = (DynamicObject) iDataModel.getValue("entrustdept");
        String supplyrule = (String) iDataModel.getValue("supplyrule", row);
        if ("C".equals(supplyrule) && entrustdept != null) {
            return entrustdept.getLong("id");
        }
        return org.getLong("id");
    }

    /**
     * 供应规则为C且委托组织不为空时取委托组织，否则取生产组织
     */
    public static Long innerTypeOrgId(DynamicObject entry, DynamicObject org, DynamicObject entrustdept) {
        // Same rule as the row-based overload, read from an entry object instead of the model.
        String supplyrule = entry.getString("supplyrule");
        if ("C".equals(supplyrule) && entrustdept != null) {
            return entrustdept.getLong("id");
        }
        return org.getLong("id");
    }
}
