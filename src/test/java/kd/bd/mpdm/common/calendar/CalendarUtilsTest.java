/*
 * Tests CalendarUtils against one seeded calendar. The @BeforeAll step saves org 10 with default
 * calendar 100 and org 11 with none. Calendar 100's day table marks 03-02 and 03-03 as rest days
 * and 03-04 as a work day. Most tests read that shared static state, so the seed must run before
 * them. The tests cover next-work-date lookup, calendar ids per org and same-day comparison.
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
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * CalendarUtils：组织 10 的默认生产日历 100（03-02、03-03 休息，03-04 工作），组织 11 没有
 */
class CalendarUtilsTest {

	/**
	 * Shared across tests and set once in seed(); org10 owns calendar 100 and org11 has no default
	 * calendar.
	 */
	private static DynamicObject org10;
	private static DynamicObject org11;

	@BeforeAll
	static void seed() {
		org10 = CalendarSeed.org(10L, "ORG-A", "Org A");
		org11 = CalendarSeed.org(11L, "ORG-B", "Org B");
		CalendarSeed.defaultOrg(org10, CalendarSeed.calendar(100L, "2024-03-02=2", "2024-03-03=2", "2024-03-04=1"));
	}

	@Test
	void cal6RecentleWorkDateFromDayTable() {
		// From a rest day the result moves forward to the first work day and keeps the time of
		// day: 03-02 08:00 skips 03-02 and 03-03 and lands on 03-04 08:00. The second call passes
		// the bare org id as an Object instead of the org row.
		assertEquals(d("2024-03-04 08:00"), CalendarUtils.getRecentleWorkDate(org10, d("2024-03-02 08:00"), "10"));
		assertEquals(d("2024-03-04 08:00"), CalendarUtils.getRecentleWorkDate((Object) 10L, d("2024-03-03 08:00")));
	}

	@Test
	void cal6NoCalendarEmptyMapOrMissingDay() {
		// With no calendar, or an empty map, the input date comes back unchanged. A date missing
		// from the day table (03-01 under id "100") gives null instead.
		assertEquals(d("2024-03-02 08:00"), CalendarUtils.getRecentleWorkDate(org11, d("2024-03-02 08:00"), "10"));
		assertEquals(d("2024-03-02"), CalendarUtils.getRecentleWorkDate(new HashMap<>(), d("2024-03-02")));
		assertNull(CalendarUtils.getRecentleWorkDate("100", d("2024-03-01 08:00")));
	}

	@Test
	void cal7CalendarOfOrg() {
		assertTrue(CalendarUtils.isExistsCalendar(org10));
		// The id comes back as a string whether looked up by org id or by org row.
		assertEquals("100", CalendarUtils.getCalendarId(10L));
		assertEquals("100", CalendarUtils.getCalendarId(org10));
		// The map is keyed by org id, and each value row carries the calendar in calendar_id.
		Map<Object, DynamicObject> byOrg = CalendarUtils.getCalendarByOrgIds(Set.of(10L));
		assertEquals(Set.of(10L), byOrg.keySet());
		assertEquals(100L, byOrg.get(10L).getLong("calendar_id"));
	}

	@Test
	void cal7NullOrgOrEmptySet() {
		// Null and calendar-less inputs give false or the empty string rather than an exception,
		// and an empty id set gives an empty map.
		assertFalse(CalendarUtils.isExistsCalendar(null));
		assertFalse(CalendarUtils.isExistsCalendar(org11));
		assertEquals("", CalendarUtils.getCalendarId((Object) null));
		assertEquals("", CalendarUtils.getCalendarId((DynamicObject) null));
		assertTrue(CalendarUtils.getCalendarByOrgIds(Collections.emptySet()).isEmpty());
	}

	@Test
	void cal9SameDay() {
		// Only the day is compared, so 08:00 and 20:00 on the same day match; a null argument
		// gives false.
		assertTrue(CalendarUtils.compateDateAccurateDay(d("2024-03-01 08:00"), d("2024-03-01 20:00")));
		assertFalse(CalendarUtils.compateDateAccurateDay(d("2024-03-01 08:00"), d("2024-03-02 08:00")));
		assertFalse(CalendarUtils.compateDateAccurateDay(null, d("2024-03-01 08:00")));
	}
}
