/*
 * Verifies that target entry rows are linked to source entry rows by matching the target's
 * source-seq field against the source row seq. fixRowLink saves link sub-entries through the
 * entity layer. fixRowLinkDB and batchFixRowLinkDB write SQL rows into the bill tracker and into
 * the link and tc tables named by a botp_linkset record. seed() saves one source bill and one
 * target bill per pair of entity names. rows() flattens each query result into comma-joined
 * strings so the tests can compare whole rows.
 */
package kd.bd.mpdm.common.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BotpRowLinkUtilsTest {

	private static final DBRoute SCM = new DBRoute("scm");

	/** 源单 100（SB-001，行 1001/1002）与下游单 200（行 2001 源行号 2、2002 源行号 3、2003 已有关联） */
	private static void seed(String src, String tgt) {
		DynamicObject s = BusinessDataServiceHelper.newDynamicObject(src);
		s.set("id", 100L);
		s.set("billno", "SB-001");
		DynamicObjectCollection sRows = s.getDynamicObjectCollection("entryentity");
		for (int i = 1; i <= 2; i++) {
			DynamicObject row = sRows.addNew();
			row.set("id", 1000L + i);
			row.set("seq", i);
		}
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject(tgt);
		t.set("id", 200L);
		DynamicObjectCollection tRows = t.getDynamicObjectCollection("billentry");
		for (int i = 1; i <= 3; i++) {
			DynamicObject row = tRows.addNew();
			row.set("id", 2000L + i);
			// The source-seq values work out as follows: i=1 gives 2, i=2 gives 3, and i=3 gives
			// 1. So row 2001 matches source row 1002, row 2002 points at a seq with no source row,
			// and row 2003 points at seq 1.
			row.set("srcseq", i == 3 ? 1 : i + 1);
			row.getDynamicObjectCollection("billentry_lk");
		}
		tRows.get(2).getDynamicObjectCollection("billentry_lk").addNew().set("billentry_lk_sid", 999L);
		SaveServiceHelper.save(new DynamicObject[] { s, t });
	}

	private static List<String> rows(String sql) {
		List<String> rows = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("test", SCM, sql)) {
			ds.forEach(r -> {
				List<String> cols = new ArrayList<>();
				// Column names are cut from the text between "select " (7 characters) and " from".
				// Queries must therefore list bare column names separated by commas with no
				// spaces.
				for (String c : sql.substring(7, sql.indexOf(" from")).split(",")) {
					cols.add(r.getString(c));
				}
				rows.add(String.join(",", cols));
			});
		}
		return rows;
	}

	@Test
	void btp1FixRowLinkSavesLinkRows() {
		seed("src_bill", "tgt_bill");
		// A blank entry key, a blank bill number and a null target id each leave the links
		// untouched, as the check on the first row shows.
		BotpRowLinkUtils.fixRowLink("tgt_bill", "", "src_bill", "entryentity", "srcseq", 200L, "SB-001");
		BotpRowLinkUtils.fixRowLink("tgt_bill", "billentry", "src_bill", "entryentity", "srcseq", 200L, " ");
		BotpRowLinkUtils.fixRowLink("tgt_bill", "billentry", "src_bill", "entryentity", "srcseq", null, "SB-001");
		DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(200L, "tgt_bill").getDynamicObjectCollection("billentry");
		assertTrue(rows.get(0).getDynamicObjectCollection("billentry_lk").isEmpty());

		// Only row 2001 gains a link: to entry 1002 of bill 100, tagged with the source entry
		// table id. Row 2002 has no seq-3 source row. Row 2003 keeps just its existing 999 link.
		BotpRowLinkUtils.fixRowLink("tgt_bill", "billentry", "src_bill", "entryentity", "srcseq", 200L, "SB-001");
		rows = BusinessDataServiceHelper.loadSingle(200L, "tgt_bill").getDynamicObjectCollection("billentry");
		DynamicObjectCollection links = rows.get(0).getDynamicObjectCollection("billentry_lk");
		assertEquals(1, links.size());
		assertEquals(EntityMetadataCache.loadTableDefine("src_bill", "entryentity").getTableId().longValue(),
				links.get(0).getLong("billentry_lk_stableid"));
		assertEquals(100L, links.get(0).getLong("billentry_lk_sbillid"));
		assertEquals(1002L, links.get(0).getLong("billentry_lk_sid"));
		assertTrue(rows.get(1).getDynamicObjectCollection("billentry_lk").isEmpty());
		links = rows.get(2).getDynamicObjectCollection("billentry_lk");
		assertEquals(1, links.size());
		assertEquals(999L, links.get(0).getLong("billentry_lk_sid"));
	}

	@Test
	void btp2FixRowLinkDBInsertsTrackerLinkAndTc() {
		seed("src_dbbill", "tgt_dbbill");
		// These tables are created here because the linkset record saved below names them as the
		// link and tracker tables.
		DB.execute(SCM, "create table t_tgt_lk (fentryid bigint, fpkid bigint, fseq int, fstableid bigint, fsbillid bigint, fsid bigint)", null);
		DB.execute(SCM, "create table t_tgt_tc (fid bigint, ftbillid bigint, fttableid bigint, ftid bigint, fsbillid bigint, fstableid bigint, fsid bigint)", null);
		DynamicObject linkSet = BusinessDataServiceHelper.newDynamicObject("botp_linkset");
		linkSet.set("entitynumber", "tgt_dbbill");
		linkSet.set("trackertable", "t_tgt_tc");
		DynamicObject item = linkSet.getDynamicObjectCollection("items").addNew();
		item.set("linkentitykey", "billentry_lk");
		item.set("tablename", "t_tgt_lk");
		SaveServiceHelper.save(new DynamicObject[] { linkSet });
		// Table ids come from metadata so the expected rows can be built without fixed numbers.
		long src = EntityMetadataCache.loadMainTableDefine("src_dbbill").getTableId();
		long tgt = EntityMetadataCache.loadMainTableDefine("tgt_dbbill").getTableId();
		long srcEntry = EntityMetadataCache.loadTableDefine("src_dbbill", "entryentity").getTableId();
		long tgtEntry = EntityMetadataCache.loadTableDefine("tgt_dbbill", "billentry").getTableId();
		String tracker = "select fstableid,fsbillid,fttableid,ftbillid from t_botp_billtracker";
		String lk = "select fentryid,fseq,fstableid,fsbillid,fsid from t_tgt_lk";
		String tc = "select ftbillid,fttableid,ftid,fsbillid,fstableid,fsid from t_tgt_tc";

		// A zero source id and a null target id both write nothing, so the tracker stays empty.
		BotpRowLinkUtils.fixRowLinkDB("tgt_dbbill", "billentry", "src_dbbill", "entryentity", "srcseq", 200L, 0L);
		BotpRowLinkUtils.fixRowLinkDB("tgt_dbbill", "billentry", "src_dbbill", "entryentity", "srcseq", null, 100L);
		assertTrue(rows(tracker).isEmpty());
		// The same single rows appear after both passes, so a repeat call adds no duplicate
		// tracker, link or tc rows.
		for (int i = 0; i < 2; i++) {
			BotpRowLinkUtils.fixRowLinkDB("tgt_dbbill", "billentry", "src_dbbill", "entryentity", "srcseq", 200L, 100L);
			assertEquals(Arrays.asList(src + ",100," + tgt + ",200"), rows(tracker));
			assertEquals(Arrays.asList("2001,2," + srcEntry + ",100,1002"), rows(lk));
			assertEquals(Arrays.asList("200," + tgtEntry + ",2001,100," + srcEntry + ",1002"), rows(tc));
		}

		for (String table : new String[] { "t_botp_billtracker", "t_tgt_lk", "t_tgt_tc" }) {
			DB.execute(SCM, "delete from " + table, null);
		}
		// An empty list is accepted. The tables were emptied just above so the batch results can
		// be checked alone.
		BotpRowLinkUtils.batchFixRowLinkDB("tgt_dbbill", "billentry", "src_dbbill", "entryentity", Collections.emptyList());
		Map<String, Object> link = new HashMap<>();
		link.put("sbillid", 100L);
		link.put("sbillentryid", 1002L);
		link.put("tbillid", 200L);
		link.put("tbillentryid", 2001L);
		link.put("tseq", 1);
		Map<String, Object> missing = new HashMap<>(link);
		// This entry has target entry id 0 and produces no rows; only the complete link is
		// written. Its lk row carries seq 1 from tseq, where the single-bill call wrote 2.
		missing.put("tbillentryid", 0L);
		missing.put("sbillentryid", 1001L);
		BotpRowLinkUtils.batchFixRowLinkDB("tgt_dbbill", "billentry", "src_dbbill", "entryentity", Arrays.asList(missing, link));
		assertEquals(Arrays.asList(src + ",100," + tgt + ",200"), rows(tracker));
		assertEquals(Arrays.asList("2001,1," + srcEntry + ",100,1002"), rows(lk));
		assertEquals(Arrays.asList("200," + tgtEntry + ",2001,100," + srcEntry + ",1002"), rows(tc));
	}
}
