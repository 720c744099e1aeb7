/*
 * Null-safe readers for a record's pk and for its reference and text fields.
 */
package kd.bd.mpdm.common.utils;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象取值
 */
public class DynamicObjDataUtil {

	/**
	 * 主键（Long）；null 返回 0
	 */
	public static Long getDynamicObjectPK(DynamicObject obj) {
		// The null-to-0 rule comes from PlanScopeHelper.getPkId.
		return PlanScopeHelper.getPkId(obj);
	}

	/**
	 * 引用的对象；对象为空或没有该属性时返回 null
	 */
	public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
		// Checking containsProperty first gives null for a name the record's type lacks, instead
		// of an error from the getter.
		if (obj == null || !obj.containsProperty(key)) {
			return null;
		}
		return obj.getDynamicObject(key);
	}

	/**
	 * 文本值；对象为空或没有该属性时返回 null
	 */
	public static String getDynamicObjectStringData(DynamicObject obj, String key) {
		if (obj == null || !obj.containsProperty(key)) {
			return null;
		}
		return obj.getString(key);
	}
}
