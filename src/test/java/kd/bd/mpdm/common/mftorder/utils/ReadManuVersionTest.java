package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.load;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.row;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tests ReadManuVersionUtils, which applies a manufacturing version (BOM, process route,
 * scheduler) to order entries and rebuilds their component lists and process plans. seed saves
 * order 100 with entries 1001 and 1002 and order 101 with entry 1011. It also saves a pick bill
 * 800 and list 500 linked to entry 1001, and list 501 linked to entry 1011. ENTRIES keeps each
 * saved entry row so that later records can reference it. The tests cover option defaults, id
 * parsing, entry updates, rebuilding lists and plans, link lookups and product-configuration
 * lookup.
 */
class ReadManuVersionTest {

	/**
	 * Maps entry id to entry row. order() fills it, and linked() and later tests read it.
	 */
	private static final Map<Long, DynamicObject> ENTRIES = new HashMap<>();

	private static void order(long id, long... entryIds) {
		DynamicObject order = obj("pom_mftorder", id, "org_id", 1L);
		for (long entryId : entryIds) {
			// configuredcode_id is entryId % 10 + 59, so 1001 and 1011 get 60 and 1002 gets 61.
			// All entries use material master 50.
			ENTRIES.put(entryId, row(order, "treeentryentity", "id", entryId, "materielmasterid_id", 50L, "configuredcode_id", entryId % 10 + 59));
		}
		save(order);
	}

	/** 目标单据：一行分录，关联到工单分录 */
	private static void linked(String entity, String entryKey, long id, long orderId, long orderEntryId) {
		DynamicObject bill = obj(entity, id, "orderentryid", ENTRIES.get(orderEntryId));
		// Adds one link row under the bill's entry that carries the order entry table's id, the
		// order id and the order entry id. The lookups in ord17 depend on these links.
		row(row(bill, entryKey), entryKey + "_lk", entryKey + "_lk_stableid",
				EntityMetadataCache.loadTableDefine("pom_mftorder", "treeentryentity").getTableId(), entryKey + "_lk_sbillid", orderId,
				entryKey + "_lk_sid", orderEntryId);
		save(bill);
	}

	@BeforeAll
	static void seed() {
		order(100L, 1001L, 1002L);
		order(101L, 1011L);
		linked("im_mdc_mftproorder", "billentry", 800L, 100L, 1001L);
		linked("pom_mftstock", "stockentry", 500L, 100L, 1001L);
		linked("pom_mftstock", "stockentry", 501L, 101L, 1011L);
	}

	@Test
	void ord14ApplyManufacturingVersion() {
		saved("pdm_manuversion", 900L, "bom", saved("pdm_mftbom", 300L), "processroute", saved("pdm_route", 400L), "person", saved("bos_user", 11L));
		OperateOption option = OperateOption.create();
		// Both variables are strings: a version id and a time in milliseconds.
		option.setVariableValue("manuversion", "900");
		option.setVariableValue("expendbomtime", "1700000000000");
		DynamicObject[] orders = { load("pom_mftorder", 100L) };

		// "1001," parses to 1001, which is kept because order 100 has that entry.
		List<Long> ids = ReadManuVersionUtils.filterList(ReadManuVersionUtils.getLongList("1001,", orders), orders);
		assertEquals(Arrays.asList(1001L), ids);
		Map<Long, DynamicObject> entryMap = new HashMap<>();
		// entryMap receives both entries of order 100, but only the listed entry 1001 gets the BOM
		// expansion time, version 900, scheduler 11, BOM 300 and route 400. Entry 1002 keeps a
		// null time.
		ReadManuVersionUtils.updateOrderEntry(orders[0], (String) ReadManuVersionUtils.getVariableValue(option, "expendbomtime"), ids,
				entryMap, (DynamicObject) ReadManuVersionUtils.getVariableValue(option, "manuversion"));

		DynamicObject e1001 = entryMap.get(1001L);
		assertEquals(Arrays.asList(new Date(1700000000000L), 900L, 11L, 300L, 400L), Arrays.asList(e1001.getDate("expendbomtime"),
				e1001.getLong("manuversion"), e1001.getLong("scheduler"), e1001.getLong("bomid"), e1001.getLong("processroute")));
		assertNull(entryMap.get(1002L).getDate("expendbomtime"));
	}

	@Test
	void ord14OptionsAndIdsLeftEmpty() {
		// An empty id text yields every entry id of the given orders.
		assertEquals(Arrays.asList(1001L, 1002L), ReadManuVersionUtils.getLongList("", new DynamicObject[] { load("pom_mftorder", 100L) }));
		OperateOption option = OperateOption.create();
		// When expendbomtime is missing, the current time is returned as a millisecond string,
		// checked here to within a minute. A missing manuversion gives null, and any other key
		// gives "".
		long now = Long.parseLong((String) ReadManuVersionUtils.getVariableValue(option, "expendbomtime"));
		assertTrue(Math.abs(now - System.currentTimeMillis()) < 60_000L);
		assertNull(ReadManuVersionUtils.getVariableValue(option, "manuversion"));
		assertEquals("", ReadManuVersionUtils.getVariableValue(option, "other"));
	}

	@Test
	void ord15RebuildListsByBom() throws Exception {
		CreateStockTest.mapping();
		DynamicObject org = OrdData.saved("bos_org", 61L, "number", "O61", "name", "Org61");
		DynamicObject product = CreateStockTest.material(561L, org, false);
		DynamicObject bom = CreateStockTest.bom(2061L, product, CreateStockTest.material(661L, org, true));
		DynamicObject o = CreateStockTest.order(960L, org, CreateStockTest.bomTran(62L), product, null, "bomid", bom);
		// Two empty rows are added to the generated list and saved, so the rebuild has extra rows
		// to replace.
		DynamicObject stock = CreateStockUtils.getStocks(Collections.singletonList(o), "save", "pom_mftstock").getSaveStocks().get(0);
		row(stock, "stockentry");
		row(stock, "stockentry");
		save(stock);
		Map<Long, DynamicObject> entryMap = Collections.singletonMap(9601L, o.getDynamicObjectCollection("treeentryentity").get(0));
		List<DynamicObject> lists = new ArrayList<>();
		// Entry 9601 is the id expected for order 960's entry. With 9999, nothing is rebuilt.
		ReadManuVersionUtils.updateStock(entryMap, lists, Collections.singletonList(o), Collections.singletonList(9601L));

		assertEquals(1, lists.size());
		DynamicObjectCollection rows = lists.get(0).getDynamicObjectCollection("stockentry");
		// The rebuilt list carries BOM 2061 and exactly one row, for component 661 at seq 1. The
		// two empty rows are gone.
		assertEquals(Arrays.asList(2061L, 1, 661L, 1), Arrays.asList(lists.get(0).getLong("bomid"), rows.size(),
				rows.get(0).getLong("materielmasterid"), rows.get(0).getInt("seq")));
		List<DynamicObject> none = new ArrayList<>();
		ReadManuVersionUtils.updateStock(entryMap, none, Collections.singletonList(o), Collections.singletonList(9999L));
		assertTrue(none.isEmpty());
	}

	@Test
	void ord16RebuildProcessPlansByRoute() {
		DynamicObject unit = saved("bd_measureunits", 3L, "precision", 2, "precisionaccount", "1");
		// Route 410 has one process-sequence row and three operation rows.
		DynamicObject route = obj("pdm_route", 410L);
		row(route, "entryentity", "processseq", "1");
		for (int i = 0; i < 3; i++) {
			row(route, "processentry", "firstcheck", false, "headqty", BigDecimal.ONE, "operationqty", BigDecimal.ONE, "headunit", unit,
					"operationunit", unit);
		}
		// Plan 700 is for entry 1001 and currently uses route 411. Its qty of 10 matches the
		// entry's base qty below.
		DynamicObject tech = obj("sfc_manftech", 700L, "mftentryseq", ENTRIES.get(1001L), "processroute", saved("pdm_route", 411L),
				"transactiontype", saved("mpdm_transactproduct", 13L, "versionreq", true), "qty", BigDecimal.TEN);
		row(tech, "proentryentity");
		row(tech, "oprentryentity").getDynamicObjectCollection("actsubentryentity");
		save(route, tech);
		// Points entry 1001 at route 410, which differs from the plan's route 411.
		DynamicObject entry = OrdData.set(load("pom_mftorder", 100L).getDynamicObjectCollection("treeentryentity").get(0), "processroute", route,
				"material", saved("bd_materialmftinfo", 20L, "masterid", obj("bd_material", 50L)), "baseunit", unit, "baseqty", BigDecimal.TEN);
		List<DynamicObject> plans = new ArrayList<>();
		ReadManuVersionUtils.updateTechnics("sfc_manftech", Collections.singletonMap(1001L, entry), plans, Arrays.asList(1001L));

		DynamicObjectCollection oprs = plans.get(0).getDynamicObjectCollection("oprentryentity");
		// Because the route changed, the single plan is rebuilt from route 410, with one sequence
		// row and operations numbered 1 to 3.
		assertEquals(Arrays.asList(1, 410L, 1, 1, 2, 3), Arrays.asList(plans.size(), plans.get(0).getLong("processroute"),
				plans.get(0).getDynamicObjectCollection("proentryentity").size(), oprs.get(0).getInt("seq"), oprs.get(1).getInt("seq"),
				oprs.get(2).getInt("seq")));
		// 工艺路线未变：工序保持
		oprs.remove(2);
		ReadManuVersionUtils.updateTechnics("sfc_manftech", Collections.singletonMap(1001L, entry), plans, Arrays.asList(1001L));
		assertEquals(2, oprs.size());
	}

	@Test
	void ord17PushedOrdersEntriesAndLists() {
		ExtendedDataEntity[] pushed = { new ExtendedDataEntity(load("pom_mftorder", 100L)) };
		// Order 100 yields its own id and entry 1001, and getDym returns its data entity.
		assertEquals(Collections.singleton(100L), ReadManuVersionUtils.getPushOrderIdSet(pushed));
		assertEquals(Collections.singleton(1001L), ReadManuVersionUtils.getPushOrderEntryIdSet(pushed));
		assertEquals(100L, ReadManuVersionUtils.getDym(pushed)[0].getPkValue());

		ExtendedDataEntity[] listOnly = { new ExtendedDataEntity(load("pom_mftorder", 101L)) };
		// Order 101's only linked record is list 501, and both sets come back empty.
		assertTrue(ReadManuVersionUtils.getPushOrderIdSet(listOnly).isEmpty());
		assertTrue(ReadManuVersionUtils.getPushOrderEntryIdSet(listOnly).isEmpty());

		// Writes a row referencing list 500 straight into the scm database. The lookup over lists
		// 500 and 501 then returns only 500's entry 1001.
		DB.execute(DBRoute.of("scm"), "insert into t_pom_xmanustockentry_b (fid, fstockid) values (?, ?)", new Object[] { 1L, 500L });
		assertEquals(Arrays.asList(1001L), ReadManuVersionUtils.getPushOrderEntryIdSet(
				QueryServiceHelper.query("pom_mftstock", "id,orderentryid", new QFilter[] { new QFilter("id", "in", Arrays.asList(500L, 501L)) }),
				"orderentryid", "pom_mftstock"));
	}

	@Test
	void ord18ProductConfigurations() {
		// The configuration for material 50, org 1 and config code 60 matches entry 1001 but not
		// entry 1002, which has config code 61.
		saved("pdm_productconfigure", 70L, "materielno_id", 50L, "prodorgid_id", 1L, "masterconfigcode_id", 60L);
		assertEquals(Arrays.asList(70L), ReadManuVersionUtils.getProductConfigure(Arrays.asList(1001L)));
		assertTrue(ReadManuVersionUtils.getProductConfigure(Arrays.asList(1002L)).isEmpty());
	}
}
