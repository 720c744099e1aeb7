/*
 * Checks the calendar service and CalendarUtils against one shared set of seeded records. Calendar
 * 100 is used by both orgs. Its day entries give 03-01 and 03-04 type "1" and 03-02 and 03-03 type
 * "2". Org 10's calendar set re-types 03-02 as "1", while org 11 reads the calendar unchanged.
 * Each test calls the shared service or the utility with an org or work-centre id and a date, then
 * asserts the work-date result.
 */
package kd.bd.mpdm.common.calendar;

import static kd.bd.mpdm.common.calendar.CalendarSeed.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日历服务：组织 10 的方案带标识日期 03-02（工作日），组织 11 的方案不带标识
 */
class CalendarServiceImplTest {

	/**
	 * One service instance, from getInstance, is shared by every test.
	 */
	private static final CalendarServiceImpl SERVICE = CalendarServiceImpl.getInstance();
	/**
	 * Kept as an object, not an id, because CalendarUtils.getRecentleWorkDateNew takes the org
	 * record itself.
	 */
	private static DynamicObject org11;

	@BeforeAll
	static void seed() {
		DynamicObject org10 = CalendarSeed.org(10L, "ORG-A", "Org A");
		org11 = CalendarSeed.org(11L, "ORG-B", "Org B");
		// Each argument is "date=type". The assertions below read type "1" as a work day and "2"
		// as a rest day.
		DynamicObject cal = CalendarSeed.calendar(100L, "2024-03-01=1", "2024-03-02=2", "2024-03-03=2", "2024-03-04=1");
		// The trailing "2024-03-02=1" entry on org 10's set wins over the calendar's own 03-02
		// entry, as cal2 and cal3 show.
		CalendarSeed.calendarSet(1L, org10, 11L, cal, "2024-03-02=1");
		CalendarSeed.calendarSet(2L, org11, 12L, cal);
		DynamicObject workshop = CalendarSeed.obj("mpdm_workshopsetup", 20L);
		workshop.set("createorg", org10);
		CalendarSeed.save(workshop);
		// Centre 30 belongs to workshop 20, which has no calendar of its own. Centre 31 has no
		// workshop at all.
		DynamicObject centre = CalendarSeed.obj("mpdm_workcentre", 30L);
		centre.set("createorg", org10);
		centre.set("workshop", workshop);
		CalendarSeed.save(centre);
		DynamicObject centreNoShop = CalendarSeed.obj("mpdm_workcentre", 31L);
		centreNoShop.set("createorg", org10);
		CalendarSeed.save(centreNoShop);
	}

	@Test
	void cal1CalendarIdSetFallsBackToOrg() {
		// Centre 30's workshop gives no calendar, so the id set falls back to org 10's calendar
		// 100.
		assertEquals(Collections.singleton(100L), SERVICE.getCalendarIdSet(30L, "C", "A"));
		// 工作中心没有车间：直接取组织级
		assertEquals(Collections.singleton(100L), SERVICE.getCalendarIdSet(31L, "C", "A"));
	}

	@Test
	void cal2CalendarData() {
		// The result is one calendar, so count is 1. Its workdateentry maps each date to a type
		// string, with 03-02 already set to "1" by org 10's set.
		JSONObject res = SERVICE.getCalendarData(10L, "A", "A", null, d("2024-03-01 00:00"), d("2024-03-04 23:59"));
		assertTrue(res.getBoolean("issuccessful"));
		assertEquals("", res.getString("msg"));
		assertEquals(1, res.getIntValue("count"));
		JSONObject cal = JSON.parseArray(res.getString("data")).getJSONObject(0);
		assertEquals(100L, cal.getLongValue("id"));
		assertEquals("CAL01", cal.getString("number"));
		assertEquals("2024-01-01", cal.getString("startdate"));
		assertTrue(cal.getBoolean("issatrest"));
		assertFalse(cal.getBoolean("ismonrest"));
		assertEquals(0L, cal.getLongValue("classsystem"));
		assertEquals(JSON.parseObject("{\"2024-03-01\":\"1\",\"2024-03-02\":\"1\",\"2024-03-03\":\"2\",\"2024-03-04\":\"1\"}"),
				cal.getJSONObject("workdateentry"));

		// Org 99 has no calendar set. The failure object still carries every key: count 0 and data
		// as an empty string.
		JSONObject none = SERVICE.getCalendarData(99L, "A", "A", null, d("2024-03-01"), d("2024-03-04"));
		assertEquals(JSON.parseObject("{\"issuccessful\":false,\"msg\":\"未查询到日历信息。\",\"count\":0,\"data\":\"\"}"), none);
	}

	@Test
	void cal3WorkDateType() {
		// The 15:00 time is ignored and the day's type is read. A date with no entry returns null,
		// while a missing calendar returns the message with an "error:" prefix.
		assertEquals("2", SERVICE.getWorkDateType(10L, "A", "A", null, d("2024-03-03 15:00")));
		assertEquals("1", SERVICE.getWorkDateType(10L, "A", "A", null, d("2024-03-02")));
		assertNull(SERVICE.getWorkDateType(10L, "A", "A", null, d("2024-05-01")));
		assertEquals("error:未查询到日历信息。", SERVICE.getWorkDateType(99L, "A", "A", null, d("2024-03-02")));
	}

	@Test
	void cal4RecentlyWorkDate() {
		// Org 11 steps one work day forward from 03-01. It skips the rest days 03-02 and 03-03 and
		// lands on 03-04. The utility takes the same inputs in the order days, date, org id.
		assertEquals(d("2024-03-04"), SERVICE.getRecentlyWorkDate(11L, "A", "A", null, d("2024-03-01"), 1));
		assertEquals(d("2024-03-04"), CalendarUtils.getToWorkDateToDate(1, d("2024-03-01"), 11L));
		// 向前查找：开始时间带时分，批次最早一天（03-02 休息）之前的工作日
		assertEquals(d("2024-03-01 10:00"), SERVICE.getRecentlyWorkDate(11L, "A", "A", null, d("2024-03-04 10:00"), -1));
	}

	@Test
	void cal4ZeroDaysNoSetOrError() {
		// With zero days the input date comes back as it is, even though 03-02 is a rest day for
		// org 11.
		assertEquals(d("2024-03-02"), SERVICE.getRecentlyWorkDate(11L, "A", "A", null, d("2024-03-02"), 0));
		assertNull(SERVICE.getRecentlyWorkDate(99L, "A", "A", null, d("2024-03-01"), 1));
		// 日历服务出错（无开始日期）时返回空
		assertNull(CalendarUtils.getToWorkDateToDate(1, null, 11L));
	}

	@Test
	void cal5FirstWorkDate() {
		// From the rest day 03-03, true searches forward to 03-04 and false searches back to
		// 03-01.
		assertEquals(d("2024-03-04"), SERVICE.getFirstWorkDate(11L, "A", "A", null, d("2024-03-03"), true));
		assertEquals(d("2024-03-01"), SERVICE.getFirstWorkDate(11L, "A", "A", null, d("2024-03-03"), false));
		Map<String, java.util.Date> cache = new HashMap<>();
		assertEquals(d("2024-03-04"), CalendarUtils.getRecentleWorkDateNew(org11, d("2024-03-03"), cache));
		// The result is cached under "orgid:<id>-date:<yyyy-MM-dd>".
		assertEquals(d("2024-03-04"), cache.get("orgid:11-date:2024-03-03"));
	}

	@Test
	void cal5NoCalendarEntryOrNullInput() {
		// A date with no calendar entry gives null. With a null org, or a null cache, the utility
		// returns the input date unchanged. A null date gives null.
		assertNull(SERVICE.getFirstWorkDate(11L, "A", "A", null, d("2024-05-01"), true));
		assertEquals(d("2024-03-03"), CalendarUtils.getRecentleWorkDateNew(null, d("2024-03-03"), new HashMap<>()));
		assertNull(CalendarUtils.getRecentleWorkDateNew(org11, null, new HashMap<>()));
		assertEquals(d("2024-03-03"), CalendarUtils.getRecentleWorkDateNew(org11, d("2024-03-03"), null));
	}
}
