/*
 * Date arithmetic and year bounds, all computed in the JVM's default time zone.
 */
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	/**
	 * 加减天数，保留时分秒，不改变参数
	 */
	public static Date addDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Adding days rolls the month and year as needed, so Jan 31 plus 1 gives Feb 1 and Dec 31
		// plus 1 gives Jan 1 of the next year; negative days go back.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	public static int getYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR);
	}

	/**
	 * 年初：1月1日 00:00:00.000
	 */
	public static Date getYearFirstDate(int year) {
		Calendar c = Calendar.getInstance();
		// clear zeroes the time fields, so the result is midnight with no leftover milliseconds
		// from the current time.
		c.clear();
		c.set(year, Calendar.JANUARY, 1);
		return c.getTime();
	}

	/**
	 * 年末：12月31日 23:59:59.999
	 */
	public static Date getYearLastDate(int year) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
		// The milliseconds must be set separately, because the six-argument set leaves them at the
		// cleared value of 0.
		c.set(Calendar.MILLISECOND, 999);
		return c.getTime();
	}
}
