/*
 * Loads one production transaction type record from the platform cache by its id.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产事务类型（mpdm_transactproduct）查询
 */
public class TransactionTypeQueryHelper {

	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactproduct");
	}
}
