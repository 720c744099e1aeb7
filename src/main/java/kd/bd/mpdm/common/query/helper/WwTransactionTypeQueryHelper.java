/*
 * Loads outsourcing transaction type records from cache, one at a time or as a batch.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 委外事务类型（mpdm_transactout）查询
 */
public class WwTransactionTypeQueryHelper {

	public static final String ENTITY = "mpdm_transactout";

	public static DynamicObject getDataCacheByID(Long id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
	}

	public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
		// The result is keyed by primary key; a null set throws, because toArray is called on it.
		return BusinessDataServiceHelper.loadFromCache(ids.toArray(), ENTITY);
	}
}
