/*
 * Checks the downstream-bill lookups in BotpUtils against bills and tracker records that the tests
 * save themselves. The bill helper saves a one-row bill, and that row can carry a link row
 * pointing at a source table, bill and row. btp3 builds a chain from order row 11 to a stock bill
 * and on to a material request, and links a process bill to a second order row, 12. It then
 * compares the row-level and bill-level results. The track helper saves a botp_billtracker record
 * together with its target bill, and btp4 checks the batch lookup, including after a deletion and
 * on empty input.
 */
package kd.bd.mpdm.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BotpUtilsTest {

	/** A bill with one row of entry; the row links to the given source row when a source entity is given. */
	private static void bill(String entity, long id, String entry, long rowId, String srcEntity, String srcEntry, long srcId, long srcRowId) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("id", id);
		DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
		row.set("id", rowId);
		if (srcEntity != null) {
			// The link collection is named after the entry with an "_lk" suffix, and each of its
			// fields carries that same prefix: _stableid, _sbillid and _sid.
			String lk = entry + "_lk";
			DynamicObject link = row.getDynamicObjectCollection(lk).addNew();
			// The table id comes from the source entity's entry table rather than its header,
			// because the link points at a source row and not at the whole bill.
			link.set(lk + "_stableid", EntityMetadataCache.loadTableDefine(srcEntity, srcEntry).getTableId());
			link.set(lk + "_sbillid", srcId);
			link.set(lk + "_sid", srcRowId);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
	}

	/**
	 * Passes the entity key as both the entity and the table name, which gives the header table id
	 * that tracker records use for stableid and ttableid.
	 */
	private static Long table(String entity) {
		return EntityMetadataCache.loadTableDefine(entity, entity).getTableId();
	}

	@Test
	void btp3DownstreamEntityNumbers() {
		// The order row has no source, so the zero source ids are ignored and no link row is
		// created.
		bill("pom_mftorder", 10L, "treeentryentity", 11L, null, null, 0, 0);
		bill("pom_mftstock", 20L, "stockentry", 21L, "pom_mftorder", "treeentryentity", 10L, 11L);
		bill("im_materialreqoutbill", 30L, "billentry", 31L, "pom_mftstock", "stockentry", 20L, 21L);
		// Row 12 is added to the saved order so that the process bill links to a different row
		// from the stock bill.
		DynamicObject order = BusinessDataServiceHelper.loadSingle(10L, "pom_mftorder");
		order.getDynamicObjectCollection("treeentryentity").addNew().set("id", 12L);
		SaveServiceHelper.save(new DynamicObject[] { order });
		bill("sfc_manftech", 40L, "oprentryentity", 41L, "pom_mftorder", "treeentryentity", 10L, 12L);
		Long[] bills = { 10L };
		// The row-level lookup on row 11 also finds the material request, which is linked only
		// through stock row 21, so the lookup follows links transitively. The process bill, linked
		// to row 12, is left out.
		assertEquals(Collections.singletonMap(11L, new HashSet<>(Arrays.asList("pom_mftstock", "im_materialreqoutbill"))),
				BotpUtils.findTargetBill("pom_mftorder", "treeentryentity", bills, new Long[] { 11L }, OperateOption.create()));
		// The bill-level overload is keyed by bill id 10 and expects only the directly linked
		// stock and process bills. The material request, one step further down, is not in the set.
		assertEquals(Collections.singletonMap(10L, new HashSet<>(Arrays.asList("pom_mftstock", "sfc_manftech"))),
				BotpUtils.findTargetBill("pom_mftorder", bills, OperateOption.create()));
	}

	/** A tracker record from source bill to target bill, and the target bill. */
	private static void track(String srcEntity, long srcId, String entity, long id) {
		DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("botp_billtracker");
		tracker.set("stableid", table(srcEntity));
		tracker.set("sbillid", srcId);
		tracker.set("ttableid", table(entity));
		tracker.set("tbillid", id);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("id", id);
		// The tracker and its target bill are saved together, so deleting the target later leaves
		// the tracker record in place.
		SaveServiceHelper.save(new DynamicObject[] { tracker, bill });
	}

	@Test
	void btp4TargetBillsBatch() {
		track("pom_mftorder", 100L, "pom_mftstock", 200L);
		track("pom_mftstock", 200L, "im_materialreqoutbill", 300L);
		Map<String, Set<Long>> down = new HashMap<>();
		down.put("pom_mftstock", Collections.singleton(200L));
		down.put("im_materialreqoutbill", Collections.singleton(300L));
		// The result is keyed by source bill, then by target entity, then holds target ids. Bill
		// 300 is reached through the second tracker, 200→300.
		assertEquals(Collections.singletonMap(100L, down), BotpUtils.findTargetBillsBatch("pom_mftorder", new Long[] { 100L }));

		// After stock bill 200 is deleted, only its own entity drops out of the result. Bill 300
		// is still found through the 200→300 tracker.
		DeleteServiceHelper.delete("pom_mftstock", new QFilter[] { new QFilter("id", "=", 200L) });
		down.remove("pom_mftstock");
		assertEquals(Collections.singletonMap(100L, down), BotpUtils.findTargetBillsBatch("pom_mftorder", new Long[] { 100L }));
		// An empty entity key, null ids and an empty id array each give an empty map.
		assertTrue(BotpUtils.findTargetBillsBatch("", new Long[] { 100L }).isEmpty());
		assertTrue(BotpUtils.findTargetBillsBatch("pom_mftorder", null).isEmpty());
		assertTrue(BotpUtils.findTargetBillsBatch("pom_mftorder", new Long[0]).isEmpty());
	}
}
