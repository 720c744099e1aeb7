// Stand-in for the Kingdee platform's kd.bos.dataentity.utils.StringUtils: hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isBlank(Object s) {
		return s == null || org.apache.commons.lang3.StringUtils.isBlank(s.toString());
	}

	public static boolean isNotBlank(String s) {
		return org.apache.commons.lang3.StringUtils.isNotBlank(s);
	}

	public static boolean isEmpty(String s) {
		return org.apache.commons.lang3.StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
	}

	public static boolean equals(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equals(a, b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
	}

	public static String join(Object[] a, String sep) {
		return org.apache.commons.lang3.StringUtils.join(a, sep);
	}

	public static String join(Object[] a, char sep) {
		return org.apache.commons.lang3.StringUtils.join(a, sep);
	}

	public static String[] split(String s, String sep) {
		return org.apache.commons.lang3.StringUtils.split(s, sep);
	}

	public static String strip(String s, String chars) {
		return org.apache.commons.lang3.StringUtils.strip(s, chars);
	}
}
