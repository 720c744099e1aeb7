/*
 * Loads one material record from the platform cache by id.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料（bd_material）查询
 */
public class MaterialQueryHelper {

	public static DynamicObject getDataCacheByID(Long id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_material");
	}
}
