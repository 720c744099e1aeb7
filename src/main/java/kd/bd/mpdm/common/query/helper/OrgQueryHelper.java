/*
 * Loads one business unit from cache with only id, number and name.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务单元（bos_org）查询
 */
public class OrgQueryHelper {

	public static DynamicObject getDataCacheByID(Long id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org", "id,number,name");
	}
}
