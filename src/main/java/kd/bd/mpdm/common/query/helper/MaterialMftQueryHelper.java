/*
 * Picks one material production info record per material for an org and returns the full records.
 * getInfosByMaterialSet first lets PlanScopeHelper choose the record ids with a narrow field list.
 * It then reloads the chosen records from cache by id. MaterialPlanQueryHelper uses the same
 * method for its own entity, which is why the method takes the entity name.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料生产信息（bd_materialmftinfo）查询
 */
public class MaterialMftQueryHelper {

	public static final String ENTITY = "bd_materialmftinfo";

	/**
	 * 组织可用的物料生产信息，每个物料一条（优先创建组织为本组织的，否则ID最小的），按物料ID
	 */
	public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> masterIds, Long orgId) {
		return getInfosByMaterialSet(ENTITY, masterIds, orgId);
	}

	static Map<Object, DynamicObject> getInfosByMaterialSet(String entity, Set<Long> masterIds, Long orgId) {
		// A null id set or a null org gives an empty map, and PlanScopeHelper is not called.
		if (masterIds == null || orgId == null) {
			return new HashMap<>();
		}
		Map<Object, DynamicObject> infos = PlanScopeHelper.getMaterialMftInfos(new ArrayList<>(masterIds), orgId, entity,
				"id,number,masterid,createorg");
		Map<Object, DynamicObject> datas = new HashMap<>();
		// A null result from PlanScopeHelper is also treated as no data.
		if (infos == null) {
			return datas;
		}
		// 选取只用到这几个字段；返回完整记录，调用方还要读仓库、发料、供应等字段
		Map<Object, DynamicObject> wholes = BusinessDataServiceHelper.loadFromCache(
				infos.values().stream().filter(Objects::nonNull).map(DynamicObject::getPkValue).toArray(), entity);
		// Keys stay exactly as PlanScopeHelper returned them. A material whose chosen record is
		// null maps to null. A record that the cache does not return also maps to null.
		infos.forEach((masterId, info) -> datas.put(masterId, info == null ? null : wholes.get(info.getPkValue())));
		return datas;
	}

	public static DynamicObject getDataCacheByMaterialID(Long masterId, Long orgId, String selectFields) {
		return getDataCacheByMaterialSet(Collections.singleton(masterId), orgId).get(masterId);
	}

	public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
		if (material == null || org == null) {
			return null;
		}
		// Both primary keys are cast to Long, so they must be Long values, or the cast throws
		// ClassCastException.
		return getDataCacheByMaterialID((Long) material.getPkValue(), (Long) org.getPkValue(), null);
	}

	public static DynamicObject getDataCacheByID(Object pk) {
		return BusinessDataServiceHelper.loadSingleFromCache(pk, ENTITY);
	}
}
