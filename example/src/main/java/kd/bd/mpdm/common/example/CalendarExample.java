/*
 * Saves a small production calendar setup and then queries it the way a plugin would. main saves
 * the org with id 10 first, then calendar 100 with seven day rows, then a calendar set that points
 * at both records. The set must come last because it refers to the other two. The set marks the
 * calendar with iseffectproduct and uses object type "A", the code CalendarHelper uses for an org.
 * The service is then asked for the day type of the Saturday, the nearest working day on either
 * side of it, and the date three working days after the Friday. All dates pass through one
 * yyyy-MM-dd format.
 */
package kd.bd.mpdm.common.example;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例：保存一个生产日历（2024-03-01 至 03-07，周六周日休息）及组织 10 的日历方案，再像插件一样调用日历服务
 */
public class CalendarExample {

	/**
	 * Every parse and format in this class uses this one instance; SimpleDateFormat keeps internal
	 * state, which works here only because main runs on a single thread.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

	public static void main(String[] args) throws Exception {
		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("id", 10L);
		org.set("number", "ORG-A");
		org.set("name", "Org A");
		save(org);

		DynamicObject calendar = BusinessDataServiceHelper.newDynamicObject("mpdm_calendar");
		calendar.set("id", 100L);
		calendar.set("number", "CAL01");
		calendar.set("name", "Std");
		calendar.set("enable", "1");
		calendar.set("status", "C");
		// Index i is the day 2024-03-0(i+1), so indexes 1 and 2 (the Saturday and Sunday) get "2"
		// and the rest get "1".
		String[] types = { "1", "2", "2", "1", "1", "1", "1" }; // 03-01 周五 … 03-07 周四
		for (int i = 0; i < types.length; i++) {
			DynamicObject day = calendar.getDynamicObjectCollection("dateentry").addNew();
			// Appending a single digit builds a valid date only for days 1 to 9, which covers
			// these seven rows.
			day.set("workdate", DAY.parse("2024-03-0" + (i + 1)));
			day.set("datetype", types[i]);
		}
		save(calendar);

		DynamicObject set = BusinessDataServiceHelper.newDynamicObject("mpdm_calendarset");
		set.set("objecttype", "A");
		set.set("org", org);
		DynamicObject entry = set.getDynamicObjectCollection("entryentity").addNew();
		entry.set("calendar", calendar);
		entry.set("iseffectproduct", true);
		save(set);

		CalendarServiceImpl service = CalendarServiceImpl.getInstance();
		Date fri = DAY.parse("2024-03-01");
		Date sat = DAY.parse("2024-03-02");
		System.out.println("day type of 2024-03-02 (1 = working day): " + service.getWorkDateType(10L, "A", "A", null, sat));
		System.out.println("first working day on/after 2024-03-02:  " + day(service.getFirstWorkDate(10L, "A", "A", null, sat, true)));
		System.out.println("first working day on/before 2024-03-02: " + day(service.getFirstWorkDate(10L, "A", "A", null, sat, false)));
		System.out.println("3 working days after 2024-03-01:        " + day(service.getRecentlyWorkDate(10L, "A", "A", null, fri, 3)));
	}

	private static void save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	private static String day(Date date) {
		return date == null ? null : DAY.format(date);
	}
}
