/*
 * Turns a DynamicObject or Long into a Long id, returning null for any other input, and treats
 * null or zero ids as empty.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class PomDyObjUtil {

	public static Long getDyObjId(Object dyObj) {
		if (dyObj == null) {
			return null;
		}
		if (dyObj instanceof DynamicObject) {
			return ((DynamicObject) dyObj).getLong("id");
		} else if (dyObj instanceof Long) {
			return (Long) dyObj;
		}
		return null;
	}

	public static boolean isEmptyId(Long longID) {
		if (longID == null) {
			return true;
		}
		// Zero is empty too, so isNotEmptyId(0L) is false.
		if (longID == 0) {
			return true;
		}
		return false;
	}

	public static boolean isNotEmptyId(Long longID) {
		return isEmptyId(longID) ? false : true;
	}

}
