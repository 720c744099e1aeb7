/*
 * Tests ProcessRouteVersionUtils. It covers the route-version app parameter and init settings,
 * syncing a route's new version into an old process version, creating route versions from the
 * default version rule, finding a current version, renumbering process versions by org, and
 * default validity dates. seed stores org 100, material 7, version rule entries 11 (V1) and 12
 * (V2), and two init settings. Several tests read these records.
 */
package kd.bd.mpdm.common.route;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProcessRouteVersionUtilsTest {

	private static DynamicObject org100;
	private static DynamicObject mat7;

	/**
	 * Parses a yyyy-MM-dd date at local midnight and throws ParseException on a malformed string.
	 */
	private static Date date(String d) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(d);
	}

	/** 组织 100、物料 7，版本规则分录 11（V1）、12（V2），工艺路线版本初始化设置 */
	@BeforeAll
	static void seed() {
		org100 = saved("bos_org", "id", 100L);
		mat7 = saved("bd_material", "id", 7L, "number", "MAT7");
		saved("bd_bomversionruleentry_f7", "id", 11L, "entryseq", 1, "version", "V1");
		saved("bd_bomversionruleentry_f7", "id", 12L, "entryseq", 2, "version", "V2");
		saved("pdm_routeversioninitset", "number", "routeSubmitCheckVersionSeq", "value", "true");
		saved("pdm_routeversioninitset", "number", "IsExistsHisRtData_100", "value", "TRUE");
	}

	/**
	 * Builds an unsaved route for org 100, material 7 and process type A. Callers save it only
	 * when a later lookup has to see it.
	 */
	private static DynamicObject route(long id) {
		DynamicObject route = BusinessDataServiceHelper.newDynamicObject("pdm_route");
		route.set("id", id);
		route.set("createorg", org100);
		route.set("material", mat7);
		route.set("processtype", "A");
		return route;
	}

	@Test
	void rte1RouteVersionParameter() {
		saved("bos_devportal_bizapp", "id", "APP1", "number", "fmm", "orgfunc", "");
		// The fmm app's parameter for org 100 in view type 15 turns route versions on. Org 200 has
		// no parameter row, so the result is false.
		saved("bos_appparameter", "appid", "APP1", "org_id", 100L, "viewtype", "15", "params", "{\"isopenrouteversion\":true}");
		assertTrue(ProcessRouteVersionUtils.isRouteVsersion(100L));
		assertFalse(ProcessRouteVersionUtils.isRouteVsersion(200L));
	}

	@Test
	void rte2InitSettings() {
		// IsExistsHisRtData_100 is stored as TRUE and still reads as true. There is no setting for
		// org 200, so getParamValue returns an empty string and the check is false.
		assertTrue(ProcessRouteVersionUtils.isExistsHisRtByParam(100L));
		assertTrue(ProcessRouteVersionUtils.isCheckSeq());
		assertFalse(ProcessRouteVersionUtils.isExistsHisRtByParam(200L));
		assertEquals("", ProcessRouteVersionUtils.getParamValue("IsExistsHisRtData_200"));
	}

	@Test
	void rte3SyncOldVersion() {
		DynamicObject newVersion = saved("bd_bomversion_new", "number", "MAT7-R1-route-V2", "name", "V2",
				"versionname", BusinessDataServiceHelper.loadSingle(12L, "bd_bomversionruleentry_f7"));
		DynamicObject route = route(300L);
		route.set("number", "RT-001");
		route.set("routeversion", newVersion);
		// The old version has orderseq 1, but the new version comes from rule entry 12 with
		// entryseq 2. The method therefore returns a mismatch message naming the route and both
		// version numbers.
		route.set("version", saved("mpdm_processversion", "number", "OV1", "orderseq", 1, "createorg", org100, "effectivedate", new Date()));
		assertEquals("工艺路线号：RT-001，新版本“MAT7-R1-route-V2”与旧版本“OV1”的顺序号不一致。", ProcessRouteVersionUtils.syncOldVersion(route));

		// With no old version, syncOldVersion saves a new process version on the route. It copies
		// V2 as number and name, uses seq 2 from the rule entry, sets status C and takes the
		// route's org.
		route.set("version", null);
		assertEquals("", ProcessRouteVersionUtils.syncOldVersion(route));
		DynamicObject built = BusinessDataServiceHelper.loadSingle(route.getDynamicObject("version").getPkValue(), "mpdm_processversion");
		assertEquals("V2", built.getString("number"));
		assertEquals("V2", built.getString("name"));
		assertEquals(2, built.getInt("orderseq"));
		assertEquals("C", built.getString("status"));
		assertEquals(100L, built.getLong("createorg_id"));

		// A route with no route version returns an empty string. A route of the mpdm_route entity
		// keeps a null version.
		route.set("routeversion", null);
		route.set("version", null);
		assertEquals("", ProcessRouteVersionUtils.syncOldVersion(route));
		DynamicObject other = BusinessDataServiceHelper.newDynamicObject("mpdm_route");
		other.set("routeversion", newVersion);
		assertEquals("", ProcessRouteVersionUtils.syncOldVersion(other));
		assertNull(other.get("version"));
	}

	@Test
	void rte4CreateAndGetRouteVersion() {
		// When no default rule exists, passing false returns null and passing true throws.
		assertNull(ProcessRouteVersionUtils.createAndGetRouteVersion(route(500L), false, null));
		assertEquals("未找到默认版本规则，无法创建工艺路线版本。",
				assertThrows(KDBizException.class, () -> ProcessRouteVersionUtils.createAndGetRouteVersion(route(500L), true, null)).getMessage());
		// Default route rule R1 is audited and enabled, has a multype containing B, and has
		// entries 11 (V1) and 12 (V2).
		DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bd_bomversionrule_new");
		rule.set("id", 1L);
		rule.set("number", "R1");
		rule.set("status", "C");
		rule.set("enable", "1");
		rule.set("multype", ",B,");
		rule.set("isdefaultroute", true);
		for (long id = 11L; id <= 12L; id++) {
			DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
			entry.set("id", id);
			entry.set("seq", (int) id - 10);
			entry.set("version", "V" + (id - 10));
		}
		SaveServiceHelper.save(new DynamicObject[] { rule });

		DynamicObject route500 = route(500L);
		// The number is built as material number, rule number, route and entry version, giving
		// MAT7-R1-route-V1. srcbillid is the route id.
		DynamicObject v1 = ProcessRouteVersionUtils.createAndGetRouteVersion(route500, true, null);
		assertEquals("MAT7-R1-route-V1", v1.getString("number"));
		assertEquals("V1", v1.getString("name"));
		assertEquals(500L, v1.getLong("srcbillid"));
		assertEquals(7L, v1.getLong("material_id"));
		// Saving the route with V1 marks that version as taken, so the next route for material 7
		// gets V2. Once both entries are used, a third route throws.
		route500.set("routeversion", v1);
		SaveServiceHelper.save(new DynamicObject[] { route500 });

		DynamicObject route501 = route(501L);
		DynamicObject v2 = ProcessRouteVersionUtils.createAndGetRouteVersion(route501, true, null);
		assertEquals("MAT7-R1-route-V2", v2.getString("number"));
		route501.set("routeversion", v2);
		SaveServiceHelper.save(new DynamicObject[] { route501 });
		assertEquals("无可用版本号，不允许创建工艺路线版本。",
				assertThrows(KDBizException.class, () -> ProcessRouteVersionUtils.createAndGetRouteVersion(route(502L), true, null)).getMessage());
	}

	@Test
	void rte5CurrentVersion() {
		DynamicObject rule = saved("bd_bomversionrule_new", "number", "R9");
		DynamicObject mat9 = saved("bd_material", "id", 9L, "number", "MAT9");
		DynamicObject version = saved("bd_bomversion_new", "number", "MAT9-R9-route-V1", "bomversionrule", rule, "status", "C",
				"enable", "1", "type", "B", "material", mat9, "materialgroup", null, "srcbillid", 900L);
		// The saved version has srcbillid 900, so it is found for source 900 and nothing is found
		// for 901.
		DynamicObject found = ProcessRouteVersionUtils.getCurrentVersion("A", org100, mat9, null, rule, 900L);
		assertEquals(version.getPkValue(), found.getPkValue());
		assertNull(ProcessRouteVersionUtils.getCurrentVersion("A", org100, mat9, null, rule, 901L));
	}

	@Test
	void rte6RenumbersOldVersionsPerOrg() throws Exception {
		DynamicObject org600 = saved("bos_org", "id", 600L);
		DynamicObject a = saved("mpdm_processversion", "createorg", org600, "effectivedate", date("2021-01-01"), "name", "B");
		DynamicObject b = saved("mpdm_processversion", "createorg", org600, "effectivedate", date("2020-01-01"), "name", "A");
		DynamicObject c = saved("mpdm_processversion", "createorg", saved("bos_org", "id", 700L), "effectivedate", date("2019-01-01"), "name", "C");
		DynamicObject none = saved("mpdm_processversion", "effectivedate", date("2018-01-01"), "name", "D", "orderseq", 5);
		// Renumbering orders versions by effective date: in org 600, b from 2020 becomes 1 and a
		// from 2021 becomes 2. c, alone in org 700, becomes 1, and the org-less version's orderseq
		// 5 also ends at 1.
		ProcessRouteVersionUtils.updateProcessVersionSeq();
		int[] seqs = new int[4];
		DynamicObject[] all = { a, b, c, none };
		for (int i = 0; i < all.length; i++) {
			seqs[i] = BusinessDataServiceHelper.loadSingle(all[i].getPkValue(), "mpdm_processversion").getInt("orderseq");
		}
		assertEquals("2,1,1,1", seqs[0] + "," + seqs[1] + "," + seqs[2] + "," + seqs[3]);
	}

	@Test
	void msc22DefaultValidityDates() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The default end date is 2999-12-31 at midnight, and getInValidDate(null) returns that
		// value. getValidDate(null) gives the current time within five seconds, and a non-null
		// date passes through both methods unchanged.
		assertEquals("2999-12-31 00:00:00", f.format(BomUtils.getEndDate()));
		assertEquals("2999-12-31 00:00:00", f.format(ProcessRouteVersionUtils.getInValidDate(null)));
		assertTrue(Math.abs(ProcessRouteVersionUtils.getValidDate(null).getTime() - System.currentTimeMillis()) < 5000);
		Date given = date("2020-05-01");
		assertEquals(given, ProcessRouteVersionUtils.getValidDate(given));
		assertEquals(given, ProcessRouteVersionUtils.getInValidDate(given));
	}
}
