/*
 * Exercises the BOM replace helpers against rows written straight into the scm tables. It covers
 * the lookup from entry ids to BOM numbers, batch mutex locking and release, ordering of entry
 * queries, numbering of replace groups, and the integer check on decimals. seed() runs once for
 * the whole class, and later tests add pdm_mftbomentry records and a second BOM to the same
 * tables. Tests therefore share database state, and the replace-group test assumes entries 11–15
 * still hold their seeded groups.
 */
package kd.bd.mpdm.common.bombasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReplaceUpdateBomUtilsTest {

	/**
	 * Every raw SQL call uses this route, so the seeded rows and the rows read back by groups()
	 * come from the same tables.
	 */
	private static final DBRoute SCM = new DBRoute("scm");

	/** BOM 1 的分录 (fentryid, fseq, 替代计划, 物料, 替代组)，15 已有替代组 */
	@BeforeAll
	static void seed() {
		DB.execute(SCM, "insert into t_pdm_mftbom (fid, fnumber) values (?, ?)", new Object[] { 1L, "BOM-1" });
		// Entries 11 and 13 share material 100 under plan 7, and 12 uses material 101. Their blank
		// groups take three forms: null, empty and a single space. Entry 14 has plan 0.
		Object[][] entries = { { 11L, 1, 7L, 100L, null }, { 12L, 2, 7L, 101L, "" }, { 13L, 3, 7L, 100L, " " },
				{ 14L, 4, 0L, 100L, null }, { 15L, 5, 7L, 102L, "G" } };
		for (Object[] e : entries) {
			// Aux property and version are fixed at 0, so entries differ only by plan, material
			// and group.
			DB.execute(SCM, "insert into t_pdm_mftbomentry (fentryid, fid, fseq, freplaceplanid, fentrymatid, fentryreplacegroup,"
					+ " fauxpropertyid, fversionid) values (?, 1, ?, ?, ?, ?, 0, 0)", e);
		}
	}

	@Test
	void bom4BomIdMapOfEntries() {
		// Entries 11 and 12 belong to the same BOM, so the result collapses to one id-to-number
		// pair.
		assertEquals(Collections.singletonMap(1L, "BOM-1"), ReplaceUpdateBomUtils.getBomIdMap(new HashSet<>(Arrays.asList(11L, 12L))));
	}

	@Test
	void bom5LockAndReleaseBoms() {
		Map<Long, String> boms = new LinkedHashMap<>();
		boms.put(1L, "BOM-1");
		boms.put(2L, "BOM-2");
		Set<Long> locked = new HashSet<>();
		// BOM 2 is locked first so that batchRequire meets a conflict. The expected message names
		// BOM-2, and the locked set stays empty, so BOM 1 is not left locked either.
		assertTrue(MutexHelper.require("pdm_mftbom", 2L, "modify", true, new StringBuilder()));
		assertTrue(ReplaceUpdateBomUtils.batchRequire(boms, locked).startsWith("BOM编号“BOM-2”。： "));
		assertTrue(locked.isEmpty());
		// Release takes the id as a string, while require takes a Long.
		MutexHelper.release("pdm_mftbom", "modify", "2");
		// Once there is no conflict, the result is an empty string and both ids land in locked.
		assertEquals("", ReplaceUpdateBomUtils.batchRequire(boms, locked));
		assertEquals(boms.keySet(), locked);
		// This require fails because batchRequire now holds BOM 1.
		assertFalse(MutexHelper.require("pdm_mftbom", 1L, "modify", true, new StringBuilder()));
		// An empty set is accepted. Releasing locked then frees both BOMs, which the two require
		// calls below confirm.
		ReplaceUpdateBomUtils.releaseLock(Collections.emptySet());
		ReplaceUpdateBomUtils.releaseLock(locked);
		assertTrue(MutexHelper.require("pdm_mftbom", 1L, "modify", true, new StringBuilder()));
		assertTrue(MutexHelper.require("pdm_mftbom", 2L, "modify", true, new StringBuilder()));
	}

	@Test
	void bom6BomEntriesById() {
		// Sequence numbers are saved against id order (entry 11 gets seq 2, entry 12 gets seq 1),
		// so the check shows rows come back sorted by seq, not by entry id.
		saveBomEntry(11L, 2);
		saveBomEntry(12L, 1);
		saveBomEntry(13L, 3);
		// Entry 13 is left out of the id set to show that only the requested entries are returned.
		DynamicObjectCollection rows = ReplaceUpdateBomUtils.queryBomEntryById(new HashSet<>(Arrays.asList(11L, 12L)));
		assertEquals(2, rows.size());
		assertEquals(12L, rows.get(0).getLong("entryid"));
		assertEquals(11L, rows.get(1).getLong("entryid"));
		assertEquals(1L, rows.get(1).getLong("bomid"));
	}

	private static void saveBomEntry(long entryId, int seq) {
		DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("pdm_mftbomentry");
		entry.set("entryid", entryId);
		entry.set("bomid", 1L);
		entry.set("entryseq", seq);
		SaveServiceHelper.save(new DynamicObject[] { entry });
	}

	/** 已存有 BOM 分录记录（pdm_mftbomentry）时，替代组仍写入 t_pdm_mftbomentry */
	@Test
	void bom7NumbersReplaceGroups() {
		saveBomEntry(14L, 4);
		// A null set and an empty set change nothing, so entry 15's "G" is still the only
		// non-blank group.
		ReplaceUpdateBomUtils.updateBomEntryReplaceGroup(null);
		ReplaceUpdateBomUtils.updateBomEntryReplaceGroup(Collections.emptySet());
		assertEquals(1L, groups().values().stream().filter(g -> g != null && !g.trim().isEmpty()).count());
		// Each group is named after the id and seq of the entry that opens it. Entries 11
		// (material 100) and 12 (material 101) share 11_1. Entry 13 repeats material 100, so it
		// opens 13_3. Entry 14, with plan 0, stays null, and 15 keeps G.
		ReplaceUpdateBomUtils.updateBomEntryReplaceGroup(Collections.singleton(1L));
		Map<Long, String> groups = groups();
		assertEquals("11_1", groups.get(11L));
		assertEquals("11_1", groups.get(12L));
		assertEquals("13_3", groups.get(13L));
		assertEquals(null, groups.get(14L));
		assertEquals("G", groups.get(15L));
		// 同一计划下物料 100、101 重复出现：重复的两行另起同一个新组
		DB.execute(SCM, "insert into t_pdm_mftbom (fid, fnumber) values (?, ?)", new Object[] { 2L, "BOM-2" });
		// (id + 1) % 2 alternates the materials: entry 21 gets 100, 22 gets 101, 23 gets 100 and
		// 24 gets 101. So 23 repeats 21's material and opens 23_3.
		for (long id = 21; id <= 24; id++) {
			DB.execute(SCM, "insert into t_pdm_mftbomentry (fentryid, fid, fseq, freplaceplanid, fentrymatid, fauxpropertyid,"
					+ " fversionid) values (?, 2, ?, 8, ?, 0, 0)", new Object[] { id, (int) id - 20, 100L + (id + 1) % 2 });
		}
		ReplaceUpdateBomUtils.updateBomEntryReplaceGroup(Collections.singleton(2L));
		groups = groups();
		assertEquals(Arrays.asList("21_1", "21_1", "23_3", "23_3"), Arrays.asList(groups.get(21L), groups.get(22L), groups.get(23L), groups.get(24L)));
	}

	/**
	 * Reads the group column of every entry, keyed by entry id, straight from the table.
	 */
	private static Map<Long, String> groups() {
		Map<Long, String> groups = new HashMap<>();
		try (DataSet ds = DB.queryDataSet("test", SCM, "select fentryid, fentryreplacegroup from t_pdm_mftbomentry")) {
			ds.forEach(r -> groups.put(r.getLong("fentryid"), r.getString("fentryreplacegroup")));
		}
		return groups;
	}

	@Test
	void msc21IsIntBigdecimal() {
		// Trailing zeros after the decimal point still count as an integer value.
		assertTrue(ReplaceUpdateBomUtils.isIntBigdecimal(new BigDecimal("3.00")));
		assertFalse(ReplaceUpdateBomUtils.isIntBigdecimal(new BigDecimal("3.5")));
	}
}
