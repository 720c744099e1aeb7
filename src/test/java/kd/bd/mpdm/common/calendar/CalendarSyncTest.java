/*
 * Tests syncCalendar, which spreads a calendar set into other records. For org 10, set 1 has its
 * first entry flagged iseffectplan, a structure node places org 10 in a view, and an app parameter
 * turns on both sync switches. Org 11 has set 2 and no parameter. The results are read back from
 * the org default record, the sync log and the plan calendar. A successful run returns "", while a
 * disabled switch returns a message and writes an error log instead.
 */
package kd.bd.mpdm.common.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 日历同步：组织 10 开启【同步历史版本日历设置】与【同步计划日历】（计划组织视图下，库中尚无计划日历），组织 11 均未开启
 */
class CalendarSyncTest {

	@BeforeAll
	static void seed() {
		DynamicObject org10 = CalendarSeed.org(10L, "ORG-A", "Org A");
		DynamicObject org11 = CalendarSeed.org(11L, "ORG-B", "Org B");
		// The entries are given out of date order on purpose. The plan calendar test finds 03-04
		// first with seq 1, so the synced rows come out sorted by date.
		DynamicObject cal = CalendarSeed.calendar(100L, "2024-03-05=1", "2024-03-04=2");
		DynamicObject set = CalendarSeed.calendarSet(1L, org10, 11L, cal);
		// The flag goes on the set's first entry row, so the set is saved a second time.
		set.getDynamicObjectCollection("entryentity").get(0).set("iseffectplan", true);
		CalendarSeed.save(set);
		DynamicObject node = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
		node.set("view", 914427355726916608L);
		node.set("org", org10);
		CalendarSeed.save(node);
		CalendarSeed.calendarSet(2L, org11, 12L, cal);
		// Only org 10 gets a parameter, and it turns on both switches. Org 11's sync is refused
		// for lack of one.
		param(500L, org10, "{\"issynchiscalendarset\":true,\"issyncplancalendar\":true}");
	}

	/** 组织的制造参数 */
	private static void param(long id, DynamicObject org, String params) {
		DynamicObject param = CalendarSeed.obj("bos_appparameter", id);
		param.set("appid", "064+L=UVGI9P");
		param.set("org", org);
		param.set("params", params);
		CalendarSeed.save(param);
	}

	/**
	 * Loads every record of the entity whose field equals the value.
	 */
	private static DynamicObject[] load(String entity, String field, Object value) {
		return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { new QFilter(field, "=", value) });
	}

	@Test
	void cal8SyncToProductOrg() {
		// Syncs by set id 1, with no calendar id.
		assertEquals("", CalendarServiceImpl.getInstance().syncCalendar(null, 1L, "save"));

		// One org default row now exists for org 10. It copies the org number and calendar 100,
		// with class system 0, enabled "1" and status "C".
		DynamicObject[] defaults = load("fmm_defaultorg", "org", 10L);
		assertEquals(1, defaults.length);
		DynamicObject def = defaults[0];
		assertEquals(10L, def.getLong("createorg_id"));
		assertEquals("ORG-A", def.getString("number"));
		assertEquals(100L, def.getLong("calendar_id"));
		assertEquals(0L, def.getLong("classsysteam"));
		assertEquals("1", def.getString("enable"));
		assertEquals("C", def.getString("status"));

		// The log of type "C" names org 10 as its target. Its updatedata lists the calendar as
		// "CAL01_Std" and leaves the class-system part after 班制 empty.
		DynamicObject log = load("mpdm_calendarsynclog", "nexttype", "C")[0];
		assertEquals("生产日历同步更新生产组织属性", log.getString("name"));
		assertEquals("ORG-A", log.getString("nextnumber"));
		assertEquals(10L, log.getLong("nextid"));
		assertEquals(100L, log.getLong("productcalendar_id"));
		assertEquals("生产日历：CAL01_Std,班制：;", log.getString("updatedata"));

		Object planId = load("mrp_plancalendar", "createorg", 10L)[0].getPkValue();
		// Reloads the plan calendar by its key to read its date entries.
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "mrp_plancalendar");
		// The plan calendar's number is the source number with "_1" appended, and its name is the
		// calendar's name "Std".
		assertEquals("CAL01_1", plan.getString("number"));
		assertEquals("Std", plan.getString("name"));
		assertEquals(true, plan.getBoolean("issatrest"));
		assertEquals(false, plan.getBoolean("ismonrest"));
		DynamicObjectCollection days = plan.getDynamicObjectCollection("dateentry");
		assertEquals(CalendarSeed.d("2024-03-04"), days.get(0).getDate("workdate"));
		assertEquals("2", days.get(0).getString("datetype"));
		assertEquals(1, days.get(0).getInt("seq"));
		assertEquals(2, days.get(1).getInt("seq"));
	}

	@Test
	void cal8NoIdsOrSyncParameterOff() {
		// Set id 0 matches nothing, so the call returns "" and writes no log.
		assertEquals("", CalendarServiceImpl.getInstance().syncCalendar(null, 0L, "save"));
		assertEquals(0, load("mpdm_calendarsynclog", "setid", 0L).length);

		// Org 11 has no enabled parameter. The message names the org by name, the same text is
		// stored as the log's updatedata, and no org default row is created.
		String msg = CalendarServiceImpl.getInstance().syncCalendar(null, 2L, "save");
		assertEquals("组织“Org B”对应的系统参数【同步历史版本日历设置】未启用，不进行生产组织属性的同步。", msg);
		DynamicObject[] logs = load("mpdm_calendarsynclog", "setid", 2L);
		assertEquals(1, logs.length);
		assertEquals("生产日历同步错误", logs[0].getString("name"));
		assertEquals(msg, logs[0].getString("updatedata"));
		assertEquals(0, load("fmm_defaultorg", "org", 11L).length);
	}

	@Test
	void cal8OrgAndWorkshopSetsInOneRun() {
		// Org 12 already has an org default row. It gets an org-level set 3, and a set 4 that
		// objecttype "B" ties to workshop 20.
		DynamicObject org12 = CalendarSeed.org(12L, "ORG-C", "Org C");
		DynamicObject cal = CalendarSeed.calendar(101L, "2024-03-05=1");
		CalendarSeed.defaultOrg(org12, cal);
		CalendarSeed.calendarSet(3L, org12, 13L, cal);
		DynamicObject workshop = CalendarSeed.save(CalendarSeed.obj("mpdm_workshopsetup", 20L));
		DynamicObject set = CalendarSeed.calendarSet(4L, org12, 14L, cal);
		set.set("objecttype", "B");
		set.set("workshop", workshop);
		CalendarSeed.save(set);
		// Only the historical-set switch is on for org 12.
		param(501L, org12, "{\"issynchiscalendarset\":true}");

		// Syncing by calendar id 101, with no set id, handles both sets in one call. It writes the
		// calendar onto workshop 20 and adds one log of type "D".
		assertEquals("", CalendarServiceImpl.getInstance().syncCalendar(101L, null, "save"));
		assertEquals(101L, BusinessDataServiceHelper.loadSingle(20L, "mpdm_workshopsetup").getLong("fcalendar_id"));
		assertEquals(1, load("mpdm_calendarsynclog", "nexttype", "D").length);
	}
}
