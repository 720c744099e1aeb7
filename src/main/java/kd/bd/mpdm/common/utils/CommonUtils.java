package kd.bd.mpdm.common.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtils {

	/**
	 * 判断对象是否为空。 <a>
	 * <a/>
	 * 可检测：<br>
	 * 1.null 2.空字符串 3.空字符缓冲区 4.空List 5.空Collection (List除外) 6.空对象数组 7.空Map
	 * 
	 * @param o
	 *            待检测对象
	 * @return 是否为空
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isNull(Object o) {
		if (o == null) {
			return true;
		} else if (o instanceof String && ((String)o).length() == 0) {
			return true;
		} else if (o instanceof StringBuffer && ((StringBuffer)o).length() == 0) {
			return true;
		} else if (o instanceof List && ((List)o).isEmpty()) { // List
			return true;
		} else if (o instanceof Collection && ((Collection)o).isEmpty()) { // Collection
			return true;
		} else if (o instanceof Object[] && ((Object[])o).length == 0) { // 对象数组
			return true;
		} else if (o instanceof Map && ((Map)o).size() == 0) { // Map
			return true;
		}
		return false;
	}

	/**
	 * 判断动态对象a与动态对象b是否相等
	 * 
	 * @param o1
	 * @param o2
	 * @return 相等返回true 不相等返回false
	 */
	public static boolean isEqualsDynamicObject(DynamicObject o1, DynamicObject o2) {
		if (o1 == null && o2 == null) {
			return true;
		} else if (o1 == null || o2 == null) {
			return false;
		} else {
			return o1.getPkValue().equals(o2.getPkValue());
		}

	}

	/**
	 * 判断字符串a与字符串b是否相等,若a,b对象为NULL，将置为""
	 * 
	 * @param o1
	 * @param o2
	 * @return 相等返回true 不相等返回false
	 */
	public static boolean isEqualsString(String o1, String o2) {
		// 如果是两个都为空
		if (o1 == null && o2 == null) {
			return true;
		}

		o1 = o1 == null ? "" : String.valueOf(o1);
		o2 = o2 == null ? "" : String.valueOf(o2);

		return o1.equals(o2);
	}

	/**
	 * 判断布尔值a与布尔值b是否相等
	 * 
	 * @param o1
	 * @param o2
	 * @return 相等返回true 不相等返回false
	 */
	public static boolean isEqualsBoolean(boolean o1, boolean o2) {
		if ((o1 && o2) || (!o1 && !o2)) {
			return true;
		} else {
			return false;
		}

	}
}
