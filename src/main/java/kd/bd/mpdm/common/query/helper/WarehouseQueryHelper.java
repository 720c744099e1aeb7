/*
 * Loads one warehouse record from the platform cache by id.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库（bd_warehouse）查询
 */
public class WarehouseQueryHelper {

	public static DynamicObject getDataCacheByID(Long id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_warehouse");
	}
}
