/*
 * Fixes the org object type and the production model for every calendar lookup, so callers pass
 * only an org id and a date.
 */
package kd.bd.mpdm.common.calendar;

import java.util.Date;

import kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl;

/**
 * 组织级生产日历（对象类型 A 组织，模型 A 默认模型）的工作日查询
 */
public class CalendarHelper {

	private static final String OBJECT_TYPE_ORG = "A";

	private static final String MODEL_PRODUCT = "A";

	/**
	 * Passes a null calendar id, so the service picks the calendar from the org's calendar set;
	 * the example shows true searching on or after the date and false on or before it.
	 */
	public static Date getProductFirstWorkDateByOrgId(Long orgId, Date date, boolean isForward) {
		return CalendarServiceImpl.getInstance().getFirstWorkDate(orgId, OBJECT_TYPE_ORG, MODEL_PRODUCT, null, date,
				isForward);
	}

	/**
	 * toDays is a count of working days from startDate.
	 */
	public static Date getProductRecentlyWorkDateByOrgId(Long orgId, Date startDate, int toDays) {
		return CalendarServiceImpl.getInstance().getRecentlyWorkDate(orgId, OBJECT_TYPE_ORG, MODEL_PRODUCT, null,
				startDate, toDays);
	}
}
