/*
 * Reads manufacturing BOMs and BOM entries from the platform data layer.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产BOM（pdm_mftbom）查询
 */
public class MsBomQueryHelper {

	public static final String ENTITY = "pdm_mftbom";

	/**
	 * BOM：参数可为BOM对象、ID或数字串；找不到返回 null
	 */
	public static DynamicObject getDataCacheByID(Object bomId) {
		// A BOM object is reduced to its pk, while an id or string is used as given.
		Object pk = bomId instanceof DynamicObject ? ((DynamicObject) bomId).getPkValue() : bomId;
		if (pk instanceof String) {
			// The string is trimmed before parsing: " 12 " becomes 12L, a blank string becomes a
			// null pk, and non-numeric text throws NumberFormatException.
			pk = ((String) pk).trim().isEmpty() ? null : Long.valueOf(((String) pk).trim());
		}
		return BusinessDataServiceHelper.loadSingleFromCache(pk, ENTITY);
	}

	/**
	 * BOM分录（父对象为BOM），按分录ID
	 */
	public static Map<Long, DynamicObject> getBomEntryFromCache(Set<Long> bomEntryIds) {
		Map<Long, DynamicObject> entries = new HashMap<>(16);
		if (bomEntryIds == null || bomEntryIds.isEmpty()) {
			return entries;
		}
		// This loads every BOM that contains at least one of the requested entries, along with all
		// of that BOM's entries.
		DynamicObject[] boms = BusinessDataServiceHelper.load(ENTITY, "id,number,material,entry",
				new QFilter[] { new QFilter("entry.id", "in", bomEntryIds) });
		for (DynamicObject bom : boms) {
			for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
				Long entryId = (Long) entry.getPkValue();
				// Entries of those BOMs whose ids were not requested are dropped, so the map holds
				// only the asked-for ids; an id that is not found is simply absent.
				if (bomEntryIds.contains(entryId)) {
					entries.put(entryId, entry);
				}
			}
		}
		return entries;
	}
}
