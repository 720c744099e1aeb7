/*
 * Loads one work center record from the platform cache by id.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工作中心（mpdm_workcentre）查询
 */
public class WorkcenterQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_workcentre");
	}
}
