/*
 * Collects the distinct ids that a field refers to across an array of records.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象集合取值
 */
public class DyObjUtils {

	/**
	 * 各对象引用字段的ID，跳过空值与 0
	 */
	public static List<Long> getDyObjIdLst(DynamicObject[] objs, String propName) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject obj : objs) {
			Object value = obj.get(propName);
			// A field holding a reference gives that reference's id, and a field holding a number
			// gives the number itself. Any other value, null included, counts as 0 and is skipped.
			long id = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id")
					: value instanceof Number ? ((Number) value).longValue() : 0L;
			// List.contains keeps the first-seen order and drops repeats, but each check scans the
			// whole list.
			if (id != 0L && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}
}
