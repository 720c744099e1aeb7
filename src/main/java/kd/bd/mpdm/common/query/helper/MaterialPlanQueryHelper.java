/*
 * Selects material plan records per material for an org, reusing MaterialMftQueryHelper's
 * package-private lookup with the entity name swapped.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料计划信息（mpdm_materialplan）查询
 */
public class MaterialPlanQueryHelper {

	public static final String ENTITY = "mpdm_materialplan";

	/**
	 * 组织可用的物料计划信息，每个物料一条，按物料ID
	 */
	public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> masterIds, Long orgId) {
		// Returns the same shape as the production info lookup: keyed by material id, a full
		// record or null per material.
		return MaterialMftQueryHelper.getInfosByMaterialSet(ENTITY, masterIds, orgId);
	}
}
