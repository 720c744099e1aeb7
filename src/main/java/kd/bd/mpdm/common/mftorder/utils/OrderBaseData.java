/*
 * Holds the shared working state for one order or forecast processing run: orders and their
 * entries, BOM entries, stock records to save or update, code rules, and per-organisation material
 * data, mostly keyed by long ids. Callers fill the maps through the setters, and later steps read
 * them back through the getters. The setters keep the caller's collection itself, so changes made
 * on either side are seen by both. A few lookups (getSupply, getWcBlackWHMap, getIsUsePlanscope)
 * load from BusinessDataServiceHelper's cache on a miss and store the result, so repeat calls in
 * the same run skip the reload.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderBaseData {
    private Date expendBomTime = null;//计划展开时间
    /**
     * Null means not yet decided; getIsUsePlanscope fills it on first read.
     */
    private Boolean isUsePlanscope = null;//S4预测是否使用了生产计划范围
    /**
     * Stays null until setBomexpandconfigMap is first called; getBomexpandconfig reads a missing
     * org as false.
     */
    private Map<Long,Boolean> bomexpandconfigMap = null;//是否获取最新物料清单标准 是 获取默认BOM， 否 生产BOM和流程BOM
    private Map<Object,DynamicObject> supplynetworkMap = new HashMap<>(16);
    private Map<Long,DynamicObject> stockMap = new HashMap<>(16);//需要更改库存数据 载入oerderNo对应生产订单Stock对象
    private DynamicObject ordertostockDym;//新增加的库存单
    private Long billtype;//单据校验规则
    private DynamicObject billtypeObj;//目标单据实体
    private Map<String,CodeRuleInfo> codeRuleInfoMap = new HashMap<>(16);//编码规则
    //订单/预测公共信息封装
    private Map<Long, DynamicObject> orderMap = new HashMap<>(16);
    private Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);//计划订单父类
    private List<Long> orderEntryList = new ArrayList<>(10);//传递计划订单ID
    private Date nowDate;//当前时间
    private DynamicObject user;//操作用户
    private Map<String,Object> warehouseOrgMap = new HashMap<>(16);//虚仓所在范围
    /**
     * Each value is read by getOrgMasterWast as a Map from material master id to String, so a
     * value of any other type fails with ClassCastException at lookup.
     */
    private Map<Long, Object> orgMasterWastMap = new HashMap<>(16);//使用范围的物料默认废品率
    /**
     * Each value is read by getOrgMaterialMftInfo as a Map from material master id to
     * DynamicObject, so a value of any other type fails with ClassCastException at lookup.
     */
    private Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(16);//生产组织对应信息
    /**
     * The outer key is the org id and the inner key is the material master id, as read by
     * getOrgMaterialPlanInfo.
     */
    private Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = new HashMap<>(16);//计划组织信息
    /**
     * Maps a supply org id to its bos_org record, loaded with the fisaccounting field;
     * setSupplyMap and getSupply fill it.
     */
    private Map<Long,Object> supplyMap = new HashMap<>(16);//供应组织
    private Map<Object, DynamicObject> wwTranMap = new HashMap<>(16);//外仓信息
    private Map<Long, String> orderErrInfoMap = new HashMap<>(16);//存放计划日志
    /**
     * The three collections below are package-private, so code in this package can reach them
     * without the accessors.
     */
    Set<Long> deleteOrderEntryIds = new HashSet<>(16);
    List<DynamicObject> saveStocks = new ArrayList<>(16);
    List<DynamicObject> updateStocks = new ArrayList<>(16);

    //=================BOM信息===============
    private Map<Long,DynamicObject> bomEntryMap = new HashMap<>(16);//Bom对象
    private Map<Long,List<BomBaseData>> orderEntryBaseMap = new HashMap<>(16);//生产订单/需求BOM的basdata封装

    //==========追溯信息===========
    private Map<Long,DynamicObject> planStockMap = new HashMap<>(16);//追溯

    //生产订单的开工/完工仓库 工作中心、工序对象缓存
    private Map<Long/*工作中心*/, DynamicObject> wcBlackWHMap = new HashMap<>(16);

    //供应关系供给
    private Map<String, Map<String, Long>> supplyInfos = null;//key1=orgid key2=字个orgid+""+masterid对应供应组织

    //扩展配置
    private Map<String, DynamicObject> expandConfigMap = new HashMap<>(16);

    //存放工序对象
    private Map<Long, DynamicObject> progEntryMap = new HashMap<>(16);

    // 新增生产订单勿续入库返回时，返回mftorderid 对应生产订单-->生产入库单
    private Map<Long, List<DynamicObject>> mftStockHeadMap = new HashMap<>(16);

    public Map<String, Map<String, Long>> getSupplyInfos() {
        return supplyInfos;
    }

    public void setSupplyInfos(Map<String, Map<String, Long>> supplyInfos) {
        this.supplyInfos = supplyInfos;
    }

    public Set<Long> getDeleteOrderEntryIds() {
        return deleteOrderEntryIds;
    }

    public void setDeleteOrderEntryIds(Set<Long> deleteOrderEntryIds) {
        this.deleteOrderEntryIds = deleteOrderEntryIds;
    }

    public List<DynamicObject> getSaveStocks() {
        return saveStocks;
    }

    public void setSaveStocks(List<DynamicObject> saveStocks) {
        this.saveStocks = saveStocks;
    }

    public List<DynamicObject> getUpdateStocks() {
        return updateStocks;
    }

    public void setUpdateStocks(List<DynamicObject> updateStocks) {
        this.updateStocks = updateStocks;
    }

    public Map<Long, DynamicObject> getStockMap() {
        return stockMap;
    }

    public void setStockMap(Map<Long, DynamicObject> stockMap) {
        this.stockMap = stockMap;
    }


    public Map<Long, List<DynamicObject>> getMftStockHeadMap() {
        return mftStockHeadMap;
    }

    public void setMftStockHeadMap(Map<Long, List<DynamicObject>> mftStockHeadMap) {
        this.mftStockHeadMap = mftStockHeadMap;
    }

    public DynamicObject getOrdertostockDym() {
        return ordertostockDym;
    }

    public void setOrdertostockDym(DynamicObject ordertostockDym) {
        this.ordertostockDym = ordertostockDym;
    }

    public Long getBilltype() {
        return billtype;
    }

    public void setBilltype(Long billtype) {
        this.billtype = billtype;
    }

    public DynamicObject getBilltypeObj() {
        return billtypeObj;
    }

    public void setBilltypeObj(DynamicObject billtypeObj) {
        this.billtypeObj = billtypeObj;
    }

    public Map<String, CodeRuleInfo> getCodeRuleInfoMap() {
        return codeRuleInfoMap;
    }

    public void setCodeRuleInfoMap(Map<String, CodeRuleInfo> codeRuleInfoMap) {
        this.codeRuleInfoMap = codeRuleInfoMap;
    }

    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }
    /**
     * Looks up orderMap by the entry id, so callers must fill orderMap keyed by entry id, not by
     * order id.
     */
    public DynamicObject getOrderByEntryId(Long orderEntryId) {
        return orderMap.get(orderEntryId);
    }

    public void setOrderMap(Map<Long, DynamicObject> orderMap) {
        this.orderMap = orderMap;
    }

    public Map<Long, DynamicObject> getOrderEntryMap() {
        return orderEntryMap;
    }
    public DynamicObject getOrderEntry(Long orderEntryId) {
        return orderEntryMap.get(orderEntryId);
    }

    public void setOrderEntryMap(Map<Long, DynamicObject> orderEntryMap) {
        this.orderEntryMap = orderEntryMap;
    }

    public List<Long> getOrderEntryList() {
        return orderEntryList;
    }

    public void setOrderEntryList(List<Long> orderEntryList) {
        this.orderEntryList = orderEntryList;
    }

    public Date getNowDate() {
        return nowDate;
    }

    public void setNowDate(Date nowDate) {
        this.nowDate = nowDate;
    }

    public DynamicObject getUser() {
        return user;
    }

    public void setUser(DynamicObject user) {
        this.user = user;
    }

    public Map<String, Object> getWarehouseOrgMap() {
        return warehouseOrgMap;
    }

    public void setWarehouseOrgMap(Map<String, Object> warehouseOrgMap) {
        this.warehouseOrgMap = warehouseOrgMap;
    }

    public Map<Long,DynamicObject> getPlanStockMap() {
        return planStockMap;
    }

    public void setPlanStockMap(Map<Long, DynamicObject> planStockMap) {
        this.planStockMap = planStockMap;
    }

    public Map<Long, DynamicObject> getBomEntryMap() {
        return bomEntryMap;
    }

    public void setBomEntryMap(Map<Long, DynamicObject> bomEntryMap) {
        this.bomEntryMap = bomEntryMap;
    }

    public Map<Long, List<BomBaseData>> getOrderEntryBaseMap() {
        return orderEntryBaseMap;
    }

    public void setOrderEntryBaseMap(Map<Long, List<BomBaseData>> orderEntryBaseMap) {
        this.orderEntryBaseMap = orderEntryBaseMap;
    }


    public Map<Long, Object> getOrgMasterWastMap() {
        return orgMasterWastMap;
    }

    public void setOrgMasterWastMap(Map<Long, Object> orgMasterWastMap) {
        this.orgMasterWastMap = orgMasterWastMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getOrgMaterialPlanInfoMap() {
        return orgMaterialPlanInfoMap;
    }

    public void setOrgMaterialPlanInfoMap(Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap) {
        this.orgMaterialPlanInfoMap = orgMaterialPlanInfoMap;
    }

    /**
     * Returns null if either the org has no inner map or the material is absent from it.
     */
    public DynamicObject getOrgMaterialPlanInfo(Long orgId,Long masterid) {
        DynamicObject mplanInfo = null;
        Map<Long, DynamicObject> materialPlanInfoMap = orgMaterialPlanInfoMap.get(orgId);
        if(materialPlanInfoMap != null){
            mplanInfo = materialPlanInfoMap.get(masterid);
        }
        return mplanInfo;
    }

    public Map<Long, Object> getOrgMaterialMftInfoMap() {
        return orgMaterialMftInfoMap;
    }

    public void setOrgMaterialMftInfoMap(Map<Long, Object> orgMaterialMftInfoMap) {
        this.orgMaterialMftInfoMap = orgMaterialMftInfoMap;
    }

    /**
     * Same two-level lookup as getOrgMaterialPlanInfo; returns null when the org or the material
     * is missing.
     */
    public DynamicObject getOrgMaterialMftInfo(Long orgId,Long masterid) {
        DynamicObject mftInfo = null;
        Map<Long, DynamicObject> materialMftInfoMap = (Map<Long, DynamicObject>)orgMaterialMftInfoMap.get(orgId);
        if(materialMftInfoMap != null){
            mftInfo = materialMftInfoMap.get(masterid);
        }
        return mftInfo;
    }

    /**
     * Returns null when the org or the material has no stored value.
     */
    public String getOrgMasterWast(Long orgId,Long masterid) {
        String wast = null;
        Map<Long, String> orgMasterWast = (Map<Long, String>)orgMasterWastMap.get(orgId);
        if(orgMasterWast != null){
            wast = orgMasterWast.get(masterid);
        }
        return wast;
    }

    public Map<Long, Object> getSupplyMap() {
        return supplyMap;
    }

    /**
     * Merges into the existing supplyMap rather than replacing it. It loads all the orgs in one
     * batch and then maps each key to its loaded org. Example: {10L->100L, 11L->"x"} loads org 100
     * once and puts 10->org100, while 11 is skipped because its value is not a Long.
     */
    public void setSupplyMap(Map<Long, Object> newSupplyMap) {
        Set<Long> supplyIdSet = new HashSet<>(16);
        for(Map.Entry<Long, Object> s : newSupplyMap.entrySet()){
            if(s.getValue() instanceof Long){
                supplyIdSet.add((Long)s.getValue());
            }
        }
        // Works in two passes so the cache is queried once for all ids instead of once per entry;
        // a key whose id is not found gets null.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_org", "fisaccounting",new QFilter[]{new QFilter("id", "in", supplyIdSet)});
        for(Map.Entry<Long, Object> s : newSupplyMap.entrySet()){
            if(s.getValue() instanceof Long){
                supplyMap.put(s.getKey(),loadFromCache.get(s.getValue()));
            }
        }
    }

    /**
     * Returns the accounting org stored for supplyId. If none is stored, it picks the first of the
     * owners from MPDMMftGenStocksUtils.getOwners, or supplyId's own org when that org is marked
     * fisaccounting, then caches and returns it.
     */
    public Object getSupply(Long supplyId) {
        // The 0L default is returned only when supplyMap is null; otherwise the result comes from
        // the map.
        Object orgId = 0L;
        if(supplyMap != null){
            orgId = supplyMap.get(supplyId);
            // A missing entry or a stored value whose text is "0" both count as unresolved and
            // trigger the lookup.
            if(orgId == null || "0".equals(orgId.toString())){
                List<Object> owners = MPDMMftGenStocksUtils.getOwners(supplyId);
                //自身是财务核算组织
                DynamicObject supplyOrg = BusinessDataServiceHelper.loadSingleFromCache(supplyId, "bos_org", "fisaccounting");
                if((Boolean) supplyOrg.get("fisaccounting")){
                    // The org's own id is appended after the owners from getOwners, so it is
                    // picked only when no other owner was returned.
                    owners.add(supplyOrg.getPkValue());
                }
                // With no owners, nothing is stored and the re-read below returns the earlier
                // value, null or the zero value.
                if(!owners.isEmpty()){
                    supplyMap.put(supplyId,BusinessDataServiceHelper.loadSingleFromCache(owners.get(0), "bos_org", "fisaccounting"));
                }
                orgId = supplyMap.get(supplyId);
            }
        }
        return orgId;
    }


    public Map<Long, String> getOrderErrInfoMap() {
        return orderErrInfoMap;
    }

    public void setOrderErrInfoMap(Map<Long, String> orderErrInfoMap) {
        this.orderErrInfoMap = orderErrInfoMap;
    }

    public DynamicObject getWwTranMapById(Object tranId) {
        return wwTranMap.get(tranId);
    }

    public Map<Object, DynamicObject> getWwTranMap() {
        return wwTranMap;
    }

    public void setWwTranMap(Map<Object, DynamicObject> wwTranMap) {
        this.wwTranMap = wwTranMap;
    }

    /**
     * Returns the work centre record with only its warehouse and location fields loaded, and
     * caches it per id, including null results.
     */
    public DynamicObject getWcBlackWHMap(Long wcID) {
        if (wcBlackWHMap.containsKey(wcID)) {
            return wcBlackWHMap.get(wcID);
        } else {
            // A null id is loaded as id 0 but cached under the null key, so later null lookups hit
            // the cache.
            DynamicObject workCenter = BusinessDataServiceHelper.loadSingleFromCache(wcID == null ? Long.valueOf("0") : wcID, "mpdm_workcentre", "warehouse,location");
            wcBlackWHMap.put(wcID, workCenter);
            return workCenter;
        }
    }


    public Map<String, DynamicObject> getExpandConfigMap() {
        return expandConfigMap;
    }

    public void setExpandConfigMap(Map<String, DynamicObject> expandConfigMap) {
        this.expandConfigMap = expandConfigMap;
    }

    /**
     * Asks PlanScopeHelper only once, while the field is null; setting null through the setter
     * makes the next read ask again.
     */
    public Boolean getIsUsePlanscope() {
        if (isUsePlanscope == null) {
            isUsePlanscope = PlanScopeHelper.isUsePlanscope();
        }
        return isUsePlanscope;
    }

    public void setIsUsePlanscope(Boolean isUsePlanscope) {
        this.isUsePlanscope = isUsePlanscope;
    }

    public Map<Object, DynamicObject> getSupplynetworkMap() {
        return supplynetworkMap;
    }

    public void setSupplynetworkMap(Map<Object, DynamicObject> supplynetworkMap) {
        this.supplynetworkMap = supplynetworkMap;
    }

    /**
     * Returns false both when no config map exists yet and when the org has no entry; otherwise it
     * returns the stored flag.
     */
    public Boolean getBomexpandconfig(Long orgId) {
        boolean isBomExpandConfig = false;
        if(bomexpandconfigMap != null && bomexpandconfigMap.containsKey(orgId)) {
            isBomExpandConfig = bomexpandconfigMap.get(orgId);
        }
        return isBomExpandConfig;
    }

    /**
     * Creates the map on first use, and a later call for the same org overwrites its earlier flag.
     */
    public void setBomexpandconfigMap(Long orgId,boolean isBomExpandConfig) {
        if(bomexpandconfigMap == null){
            bomexpandconfigMap = new HashMap<>(16);
        }
        this.bomexpandconfigMap.put(orgId,isBomExpandConfig);
    }
    public Date getExpendBomTime() {
        return expendBomTime;
    }

    public void setExpendBomTime(Date expendBomTime) {
        this.expendBomTime = expendBomTime;
    }

    public Map<Long, DynamicObject> getProgEntryMap() {
        return progEntryMap;
    }

    /**
     * Replaces the whole map reference, so entries the caller adds later are seen here too.
     */
    public void setProgEntryMap(Map<Long, DynamicObject> progEntryMap) {
        this.progEntryMap = progEntryMap;
    }
}
