/*
 * Tests CheckPlanDateUtil.checkPlanDate on operation rows of a tech record. Each row's calendar
 * comes from its org's default calendar, or from its workshop's calendar when the org has none. A
 * row whose planned start falls on a rest day is listed in the returned message by its 1-based row
 * number. The next work day at the same time is then put in the map, keyed by the 0-based row
 * index. The last test shows that a second check reads the org's current calendar.
 */
package kd.bd.mpdm.common.manuftech.utils;

import static kd.bd.mpdm.common.calendar.CalendarSeed.d;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.calendar.CalendarSeed;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工序计划日期检查：组织 10 的默认日历 100（03-02、03-03 休息）；组织 11 没有默认日历
 */
class CheckPlanDateUtilTest {

	private static DynamicObject org10;
	private static DynamicObject org11;
	private static DynamicObject calendar;

	@BeforeAll
	static void seed() {
		org10 = CalendarSeed.org(10L, "ORG-A", "Org A");
		org11 = CalendarSeed.org(11L, "ORG-B", "Org B");
		// Only org 10 gets calendar 100 as its default, in which 03-02 and 03-03 are rest days.
		calendar = CalendarSeed.calendar(100L, "2024-03-02=2", "2024-03-03=2", "2024-03-04=1");
		CalendarSeed.defaultOrg(org10, calendar);
	}

	/**
	 * Adds an operation row. A null begin or finish time stays null, and the operation number is
	 * always "10".
	 */
	private static DynamicObject row(DynamicObjectCollection rows, DynamicObject org, String begin, String finish) {
		DynamicObject row = rows.addNew();
		row.set("oprorg", org);
		row.set("oprplanbegintime", begin == null ? null : d(begin));
		row.set("oprplanfinishtime", finish == null ? null : d(finish));
		row.set("oprno", "10");
		return row;
	}

	@Test
	void mft9CheckPlanDate() {
		DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("sfc_manftech").getDynamicObjectCollection("oprentryentity");
		// This row starts on the rest day 03-02.
		row(rows, org10, "2024-03-02 08:00", "2024-03-04 17:00");
		// 组织 11 无默认日历：取车间日历；工作中心没有日历时不覆盖车间日历
		DynamicObject workshop = CalendarSeed.obj("mpdm_workshopsetup", 20L);
		// Workshop 20 carries calendar 100. Centre 30 has only a number, so it gives no calendar
		// to override the workshop's.
		workshop.set("fcalendar", calendar);
		DynamicObject centre = CalendarSeed.obj("mpdm_workcentre", 30L);
		centre.set("number", "WC");
		DynamicObject second = row(rows, org11, "2024-03-03 08:00", "2024-03-04 17:00");
		second.set("oprworkshop", CalendarSeed.save(workshop));
		second.set("oprworkcenter", CalendarSeed.save(centre));

		Map<Integer, Date> mapStart = new HashMap<>();
		// Both rows start on rest days, and both move to 03-04. Row 1 goes from 03-02 08:00 and
		// row 2 from 03-03 08:00, each to 03-04 08:00. The message joins their numbers with "、".
		StringBuilder msg = CheckPlanDateUtil.checkPlanDate(rows, mapStart, null);
		assertEquals("第1、2行分录的“计划开工时间”不在工作日。\n是否继续提交？", msg.toString());
		assertEquals(Map.of(0, d("2024-03-04 08:00"), 1, d("2024-03-04 08:00")), mapStart);
	}

	@Test
	void mft9NullPlanDate() {
		DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("sfc_manftech").getDynamicObjectCollection("oprentryentity");
		// This row has no finish time, so it is not reported, although it starts on the rest day
		// 03-02.
		row(rows, org10, "2024-03-02 08:00", null);
		row(rows, org10, "2024-03-02 08:00", "2024-03-04 17:00");
		Map<Integer, Date> mapStart = new HashMap<>();
		// The third argument is given as an empty map here and as null in the other tests. The
		// check works with either.
		assertEquals("第2行分录的“计划开工时间”不在工作日。\n是否继续提交？", CheckPlanDateUtil.checkPlanDate(rows, mapStart, new HashMap<>()).toString());
		assertEquals(Map.of(1, d("2024-03-04 08:00")), mapStart);
	}

	@Test
	void mft9OrgCalendarChangedBetweenChecks() {
		DynamicObject org12 = CalendarSeed.org(12L, "ORG-C", "Org C");
		DynamicObject def = CalendarSeed.defaultOrg(org12, calendar);
		DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("sfc_manftech").getDynamicObjectCollection("oprentryentity");
		row(rows, org12, "2024-03-02 08:00", "2024-03-04 17:00");
		// Calendar 100 makes 03-02 a rest day, so row 1 is reported. A null mapStart is accepted.
		assertEquals("第1行分录的“计划开工时间”不在工作日。\n是否继续提交？", CheckPlanDateUtil.checkPlanDate(rows, null, null).toString());
		// 同一线程的下一次检查：组织改用 03-02 为工作日的日历
		def.set("calendar", CalendarSeed.calendar(101L, "2024-03-02=1", "2024-03-04=1"));
		CalendarSeed.save(def);
		// The empty message shows the second call reads calendar 101, in which 03-02 is a work
		// day, and does not reuse the first call's calendar.
		assertEquals("", CheckPlanDateUtil.checkPlanDate(rows, null, null).toString());
	}
}
