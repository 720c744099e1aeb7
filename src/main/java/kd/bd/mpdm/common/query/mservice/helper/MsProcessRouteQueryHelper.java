/*
 * Loads one process route record from the platform cache by its id.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工艺路线（pdm_route）查询
 */
public class MsProcessRouteQueryHelper {

	public static final String ENTITY = "pdm_route";

	public static DynamicObject getDataCacheByID(Object routeId) {
		return BusinessDataServiceHelper.loadSingleFromCache(routeId, ENTITY);
	}
}
