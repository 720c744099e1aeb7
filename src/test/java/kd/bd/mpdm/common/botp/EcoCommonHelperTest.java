/*
 * Tests copying field values by property name from one DynamicObject to another. There are two
 * forms: a head-only copy from a production calendar (mpdm_calendar) to a plan calendar
 * (mrp_plancalendar), and a full copy, entry rows included, between two pom_mftorder objects. The
 * shared source calendar is built once in seed() with a remark property whose alias is empty and
 * two weekday multi-basedata rows. planCalendar() gives each test a fresh target with id 9 and
 * blank fields.
 */
package kd.bd.mpdm.common.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 字段值复制：生产日历 → 计划日历（单头），单据 → 单据（含分录）
 */
class EcoCommonHelperTest {

	private static DynamicObject calendar;

	@BeforeAll
	static void seed() {
		// 备注：别名为空（不入库）的字段
		TextProp remark = new TextProp();
		remark.setName("remark");
		remark.setAlias("");
		remark.setDisplayName(new LocaleString("备注"));
		// The property is registered on the entity type, so every mpdm_calendar object built
		// afterwards carries it.
		EntityMetadataCache.getDataEntityType("mpdm_calendar").registerSimpleProperty(remark);
		calendar = BusinessDataServiceHelper.newDynamicObject("mpdm_calendar");
		calendar.set("id", 5L);
		calendar.set("number", "CAL01");
		calendar.set("name", "Std");
		calendar.set("remark", "x");
		DynamicObjectCollection weekdays = calendar.getDynamicObjectCollection("weekdays");
		for (long id : new long[] { 1L, 2L }) {
			DynamicObject day = BusinessDataServiceHelper.newDynamicObject("bd_weekday");
			day.set("id", id);
			weekdays.addNew().set("fbasedataid", day);
		}
		calendar.set("weekdays", weekdays);
	}

	private static DynamicObject planCalendar() {
		DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject("mrp_plancalendar");
		tgt.set("id", 9L);
		tgt.set("number", "");
		tgt.set("name", "");
		tgt.set("remark", "keep");
		tgt.getDynamicObjectCollection("weekdays");
		return tgt;
	}

	/**
	 * Returns the primary key of the basedata object held in each weekdays row, in row order.
	 */
	private static List<Object> weekdayIds(DynamicObject obj) {
		return obj.getDynamicObjectCollection("weekdays").stream().map(r -> r.getDynamicObject("fbasedataid").getPkValue())
				.collect(Collectors.toList());
	}

	@Test
	void btp5PutHeadProperties() {
		DynamicObject tgt = planCalendar();

		// The target keeps id 9 because "id" is excluded. Number, name and both weekdays are
		// copied. Remark stays "keep", since the source property has an empty alias.
		EcoCommonHelper.putHeadProperties(calendar, tgt, Collections.singleton("id"));
		assertEquals("CAL01", tgt.getString("number"));
		assertEquals("Std", tgt.getString("name"));
		assertEquals("keep", tgt.getString("remark"));
		assertEquals(9L, tgt.getLong("id"));
		assertEquals(List.of(1L, 2L), weekdayIds(tgt));
	}

	@Test
	void btp5PutAllProperties() {
		DynamicObject src = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
		src.set("number", "A");
		for (int qty : new int[] { 3, 5 }) {
			src.getDynamicObjectCollection("entryentity").addNew().set("qty", qty);
		}
		DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");

		// A null exclusion set is accepted, and entry rows are copied in their source order.
		EcoCommonHelper.putAllProperties(src, tgt, null);
		assertEquals("A", tgt.getString("number"));
		DynamicObjectCollection rows = tgt.getDynamicObjectCollection("entryentity");
		assertEquals(List.of(3, 5), rows.stream().map(r -> r.getInt("qty")).collect(Collectors.toList()));
	}

	@Test
	void btp5ExcludedMissingOrEmptyMulBasedata() {
		DynamicObject src = BusinessDataServiceHelper.newDynamicObject("mpdm_calendar");
		src.set("number", "CAL02");
		src.set("name", "Two");
		src.set("startdate", new Date());
		DynamicObject tgt = planCalendar();

		// The excluded number stays empty. startdate exists only on the source, so the target
		// gains no such property. The source's empty weekdays leave the target's empty.
		EcoCommonHelper.putHeadProperties(src, tgt, Collections.singleton("number"));
		assertEquals("", tgt.getString("number"));
		assertEquals("Two", tgt.getString("name"));
		assertFalse(tgt.containsProperty("startdate"));
		assertTrue(weekdayIds(tgt).isEmpty());
	}
}
