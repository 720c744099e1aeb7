/*
 * Checks the per-thread caches in BomUtils for the control strategy and the org filter, and its
 * lock probe. Each cache keeps returning its first result after the underlying records change,
 * until the matching remove call clears it. For that reason each cache test clears its cache
 * first.
 */
package kd.bd.mpdm.common.bomcache;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BomUtilsTest {

	@Test
	void bom1CtrlStrategyCachedPerThread() {
		// Clearing first drops any value cached by an earlier test on this thread.
		BomUtils.removeBomCtrlStrategyCeche();
		DynamicObject ctrl = saved("bos_basedatactrl", "entitynumber", "pdm_mftbom", "defaultctrlstrategy", "2");
		assertEquals("2", BomUtils.getBomCtrlStrategyCache("pdm_mftbom"));
		ctrl.set("defaultctrlstrategy", "1");
		SaveServiceHelper.save(new DynamicObject[] { ctrl });
		// The saved change to "1" is not seen, because the cached "2" is returned.
		assertEquals("2", BomUtils.getBomCtrlStrategyCache("pdm_mftbom"));
		BomUtils.removeBomCtrlStrategyCeche();
		assertEquals("1", BomUtils.getBomCtrlStrategyCache("pdm_mftbom"));
		// An entity with no bos_basedatactrl record yields "5".
		assertEquals("5", BomUtils.getBomCtrlStrategyCache("pdm_nodefault"));
	}

	@Test
	void bom2OrgFilterCachedPerThread() {
		BomUtils.removeBomOrgFilterCeche();
		DynamicObject org = saved("bos_org", "id", 100L);
		// Org 101 becomes a child of 100 in structure view 16. Org 102 has no node yet.
		saved("bos_org_structure", "view_id", 16L, "org_id", 101L, "parent_id", 100L);
		saved("bos_basedatactrl", "entitynumber", "pdm_ctrl2", "defaultctrlstrategy", "2");
		for (long createOrg = 100L; createOrg <= 102L; createOrg++) {
			saved("pdm_probe", "createorg_id", createOrg);
		}
		// With "6", the filter covers 100 and its child 101. With "5", it admits 102 as well. Both
		// "2" cases narrow the filter to 100 alone.
		assertEquals(Arrays.asList(100L, 101L), orgs(BomUtils.getBomOrgFilterCache(org, "pdm_free", "6")));
		assertEquals(Arrays.asList(100L, 101L, 102L), orgs(BomUtils.getBomOrgFilterCache(org, "pdm_free", "5")));
		assertEquals(Arrays.asList(100L), orgs(BomUtils.getBomOrgFilterCache(org, "pdm_ctrl2", "2")));
		assertEquals(Arrays.asList(100L), orgs(BomUtils.getBomOrgFilterCache(org, "pdm_free", "2")));
		saved("bos_org_structure", "view_id", 16L, "org_id", 102L, "parent_id", 100L);
		// 102 is now a child of 100, but the cached filter still leaves it out until the cache is
		// cleared.
		assertEquals(Arrays.asList(100L, 101L), orgs(BomUtils.getBomOrgFilterCache(org, "pdm_free", "6")));
		BomUtils.removeBomOrgFilterCeche();
		assertEquals(Arrays.asList(100L, 101L, 102L), orgs(BomUtils.getBomOrgFilterCache(org, "pdm_free", "6")));
	}

	/**
	 * Applies the filter to the probe records and returns their createorg ids sorted ascending.
	 */
	private static List<Long> orgs(QFilter filter) {
		List<Long> orgs = new ArrayList<>();
		QueryServiceHelper.query("pdm_probe", "createorg", new QFilter[] { filter }, "createorg")
				.forEach(row -> orgs.add(row.getLong("createorg")));
		return orgs;
	}

	@Test
	void bom3LockedByOthers() {
		// Only id 2, locked here beforehand, is reported. The require on id 1 that follows
		// succeeds, so the probe did not leave 1 locked.
		assertTrue(MutexHelper.require("pdm_mftbom", "2", "modify", true, new StringBuilder()));
		assertEquals(Collections.singleton("2"), BomUtils.checkEntityIsLock(Arrays.asList("1", "2"), "pdm_mftbom", "modify"));
		assertTrue(MutexHelper.require("pdm_mftbom", "1", "modify", true, new StringBuilder()));
		assertTrue(BomUtils.checkEntityIsLock(Collections.emptyList(), "pdm_mftbom", "modify").isEmpty());
	}
}
