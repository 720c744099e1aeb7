/*
 * Orders calendar date rows by their workdate, earliest first.
 */
package kd.bd.mpdm.common.calendar;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划日历日期分录按工作日期（workdate）升序排序
 */
public class CalendarDateCollComparatorImpl implements Comparator<DynamicObject> {

	@Override
	public int compare(DynamicObject a, DynamicObject b) {
		// Throws NullPointerException if either row has no workdate; rows with equal dates compare
		// as 0.
		return a.getDate("workdate").compareTo(b.getDate("workdate"));
	}
}
