/*
 * Tests the helpers that fill individual stock list rows. They cover operation material
 * allocation, whether jump levels may be expanded, parent-row links, replacement pid and sequence,
 * and defaults from production info. They also cover the demand date, refreshing a list after an
 * order change, and the default supply org, warehouse and location. Most tests build unsaved rows
 * with the local helpers and store only the master data the helpers look up. The warehouse tests
 * rely on org, whose stored fwarehousesource value decides whether a work centre's warehouse
 * reaches the row.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.obj;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.rows;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.saved;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.unit;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.vals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.programe.utils.ProgrameOperateStockUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.InMemoryDataModel;

class StockRowTest {

	/**
	 * Builds an unsaved order entry of the type the helpers read, carrying the given name/value
	 * pairs.
	 */
	static DynamicObject orderEntry(Object... kv) {
		return obj("pom_mftorder.treeentryentity", kv);
	}

	/**
	 * Builds an unsaved pom_mftstock row carrying the given name/value pairs, with none of the
	 * zeroed quantities of the form test's helper.
	 */
	static DynamicObject row(Object... kv) {
		return obj("pom_mftstock.stockentry", kv);
	}

	@Test
	void stk11OperationMaterialAllocation() {
		var wc = saved("mpdm_workcentre");
		// The route has one operation, 10 under parent 1, at work centre wc. The allocation record
		// below ties BOM 200's entry 2001 to it at 2/1, operation 10, sequence 1.
		var route = saved("pdm_route", "id", 300L, "processentry", rows(obj("pdm_route.processentry", "parent", "1", "operationno", "10",
				"workcenter", wc)));
		var bom = saved("pdm_mftbom", "id", 200L, "entry", rows(obj("pdm_mftbom.entry", "id", 2001L, "entryvaliddate",
				Date.valueOf("2024-01-01"), "entryinvaliddate", Date.valueOf("2099-12-31"), "entryqtynumerator", 1, "entryqtydenominator", 1)));
		// The allocation's validity range covers entry 11's expand time but not entry 12's.
		saved("pdm_promaterdtb", "bom", bom, "processroute", route, "distribut", "1002", "effectdate", Date.valueOf("2024-01-01"),
				"invaliddate", Date.valueOf("2099-12-31"), "workprocedure", rows(obj("pdm_promaterdtb.workprocedure", "operationno", "10")),
				"dtbmaterentry", rows(obj("pdm_promaterdtb.dtbmaterentry", "id", 7001L, "dtballocatqty", 2, "dtballocatqtydeno", 1,
						"dtballocatbomid", 200L, "dtballocatbomentryid", 2001L, "dtballocatoperationno", "10", "dtballocatprocessseq", "1")));
		var entry = orderEntry("id", 11L, "expendbomtime", Date.valueOf("2024-03-05"), "processroute", route);
		var early = orderEntry("id", 12L, "expendbomtime", Date.valueOf("2023-03-05"), "processroute", route);
		var noRoute = orderEntry("id", 13L, "processroute", null);
		saved("pom_mftorder", "transactiontype", null, "treeentryentity", rows(entry, early, noRoute));
		// The manufacturing tech record for entry 11 supplies work plan 9001 for operation 10, and
		// the result reports that id.
		saved("sfc_manftech", "mftentryseq", entry, "oprentryentity", rows(obj("sfc_manftech.oprentryentity", "id", 9001L, "oprparent", "1",
				"oprno", "10")));
		var result = MPDMMftGenStocksUtils.getPromaterResult(entry, "200", new HashMap<>());
		assertEquals(1, result.size());
		var p = result.get(0);
		// A single result carries the operation, sequence, allocation entry and work plan ids.
		assertEquals("10/1/7001/9001", p.getOprno() + "/" + p.getProcessseq() + "/" + p.getPromaterEntryid() + "/" + p.getWorkplanid());
		assertEquals(2001L, p.getBomEntry().getPkValue());
		// The returned BOM entry's ratio is the allocated 2/1 in place of its own 1/1.
		assertEquals("2/1", vals(p.getBomEntry(), "entryqtynumerator", "entryqtydenominator"));
		assertEquals(wc, p.getWorkcenter());
		// The helper has two distinct empty outcomes. An entry expanded before the allocation
		// takes effect gives null. A missing route, a null entry or an empty BOM id gives an empty
		// list.
		assertNull(MPDMMftGenStocksUtils.getPromaterResult(early, "200", new HashMap<>()));
		assertTrue(MPDMMftGenStocksUtils.getPromaterResult(noRoute, "200", new HashMap<>()).isEmpty());
		assertTrue(MPDMMftGenStocksUtils.getPromaterResult(null, "200", new HashMap<>()).isEmpty());
		assertTrue(MPDMMftGenStocksUtils.getPromaterResult(entry, "", new HashMap<>()).isEmpty());
	}

	@Test
	void stk12MayJumpLevelsBeExpanded() {
		var tranA = saved("mpdm_transactproduct", "stockmaterials", "A", "showjump", true);
		// showjump counts only together with stock materials A; with B the result is false. The
		// program variant reads the feed type instead and returns false for null.
		assertTrue(CreateStockByBomUtils.isShowJump(tranA));
		assertFalse(CreateStockByBomUtils.isShowJump(saved("mpdm_transactproduct", "stockmaterials", "B", "showjump", true)));
		assertTrue(ProgrameOperateStockUtils.isShowJump(saved("mpdm_transactout", "feedtype", "A", "showjump", true)));
		assertFalse(ProgrameOperateStockUtils.isShowJump(null));
		var entry = orderEntry();
		// Only the entry is passed below; the order built around it carries tranA, which makes the
		// result true.
		obj("pom_mftorder", "transactiontype", tranA, "treeentryentity", rows(entry));
		assertTrue(MPDMMftGenStocksUtils.isShowJumpFromOrder(entry));
		assertFalse(MPDMMftGenStocksUtils.isShowJumpFromOrder(null));
	}

	@Test
	void stk13LinkExpandedRowsToParents() {
		var p = saved("bd_materialmftinfo");
		var a = saved("bd_materialmftinfo");
		// row0 holds material a with parent p, and row1 holds material p with parent a. Both start
		// with pstockentryid 9, and p is also the list's product.
		var row0 = row("id", 1L, "materialid", a, "parentmaterial", p, "sourcetype", "A", "pstockentryid", 9L);
		var row1 = row("id", 2L, "materialid", p, "parentmaterial", a, "sourcetype", "A", "pstockentryid", 9L);
		var stock = obj("pom_mftstock", "productid", p, "stockentry", rows(row0, row1));
		// setParentEntryId resets only the rows it is given, here row0 to 0, and leaves row1 at 9.
		CreateStockByBomUtils.setParentEntryId(Arrays.asList(stock), Arrays.asList(row0));
		assertEquals("0/9", row0.get("pstockentryid") + "/" + row1.get("pstockentryid"));
		// setPStockEntryId then links row1 to row0's id 1, because row0 holds a, which is row1's
		// parent material. row0's parent is the product itself, so row0 stays 0.
		CreateStockByBomUtils.setPStockEntryId(Arrays.asList(stock));
		assertEquals("0/1", row0.get("pstockentryid") + "/" + row1.get("pstockentryid"));
		// a row type without pstockentryid: unchanged
		var other = obj("om_mftstock.stockentry", "id", 2L, "materialid", p, "parentmaterial", a, "sourcetype", "A");
		// om_mftstock rows have no pstockentryid, and the method does not add one.
		CreateStockByBomUtils.setPStockEntryId(obj("om_mftstock", "productid", p, "stockentry", rows(other)));
		assertFalse(other.containsProperty("pstockentryid"));
	}

	@Test
	void stk14KeysReplacementPidAndSeq() {
		var plan = saved("mpdm_replaceplan", "id", 77L);
		// r2 is the main replacement of plan 77 and r3 a lower-priority member of the same plan,
		// while r1 belongs to no plan.
		var r1 = row("priority", 0, "pid", 0L, "ismainreplace", false);
		var r2 = row("replaceplan", plan, "priority", 0, "ismainreplace", true);
		var r3 = row("replaceplan", plan, "priority", 1, "ismainreplace", false);
		var stock = obj("pom_mftstock", "stockentry", rows(r1, r2, r3));
		// updateRepPid gives the list and its rows positive ids, points r3's pid at r2, and
		// numbers seq 1, 2, 3 by position. It accepts an empty list without error.
		MPDMMftGenStocksUtils.updateRepPid(Arrays.asList(stock));
		assertTrue(stock.getLong("id") > 0 && r1.getLong("id") > 0 && r2.getLong("id") > 0);
		assertEquals(r2.getPkValue(), r3.get("pid"));
		assertEquals("1,2,3", r1.get("seq") + "," + r2.get("seq") + "," + r3.get("seq"));
		MPDMMftGenStocksUtils.updateRepPid(Collections.emptyList());
	}

	@Test
	void stk15RowDefaultsAndMainQuantities() {
		var w1 = saved("bd_warehouse");
		var w9 = saved("bd_warehouse");
		var info = saved("bd_materialmftinfo", "issuemode", "11050", "warehouse", w1, "isstockallot", true, "outwarehouse", w9,
				"isquotacontrol", false);
		var row = row("qtytype", "A", "useratio", 100, "qtynumerator", 1, "qtydenominator", 1, "scraprate", 0, "fixscrap", 0);
		// Production info issue mode 11050 ends up as B on the row. The allocation flag, warehouse
		// and out warehouse are copied across.
		CreateStockUtils.setStockEntryByMftInfo(row, info);
		assertEquals("B/true/" + w1.getPkValue() + "/" + w9.getPkValue(), vals(row, "issuemode", "isstockallot", "warehouseid.id", "outwarehouseid.id"));
		// A null BOM entry leaves the issue mode taken from production info in place.
		CreateStockUtils.setStockEntryByBomInfo(row, null);
		assertEquals("B", row.get("issuemode"));
		// Base quantity 10 × 1/1 × 100% with no scrap gives 10 for standard, demand, upper and
		// sendable quantity alike.
		CreateStockUtils.setMainQty(row, orderEntry("baseqty", 10, "baseunit", unit()), info, false);
		assertEquals("10.00/10.00/10.00/10.00", vals(row, "standqty", "demandqty", "extraratioqty", "cansendqty"));
	}

	@Test
	void stk19DemandDateOfRow() {
		// begin and end lie ten days apart, which bounds the lead-time cases below.
		var begin = Date.valueOf("2024-01-10");
		var end = Date.valueOf("2024-01-20");
		// Lead time 3 adds three days to begin. Lead time 15 would pass end and is cut back to
		// end. No lead time gives begin itself.
		assertEquals(Date.valueOf("2024-01-13"), CreateStockByBomUtils.getDemandDate(null, begin, row("leadtime", 3), end));
		assertEquals(end, CreateStockByBomUtils.getDemandDate(null, begin, row("leadtime", 15), end));
		assertEquals(begin, CreateStockByBomUtils.getDemandDate(null, begin, row(), end));
	}

	@Test
	void stk21RefreshListAfterOrderChange() {
		var user = saved("bos_user", "id", 1L);
		var entry = orderEntry("id", 31L, "qty", 20, "baseqty", 20, "planbegintime", Date.valueOf("2024-03-01"), "planendtime",
				Date.valueOf("2024-03-10"));
		var order = saved("pom_mftorder", "billno", "MO-1", "org", saved("bos_org"), "treeentryentity", rows(entry));
		var row = row("qtytype", "A", "useratio", 100, "qtynumerator", 2, "qtydenominator", 1, "materialunitid", unit(),
				"issinhighlimit", 10, "issinlowlimit", 0, "actissueqty", 5, "leadtime", 0);
		var stock = obj("pom_mftstock", "billstatus", "B", "baseqty", 10, "orderentryid", entry, "transactiontypeid",
				saved("mpdm_transactproduct", "stockmaterials", "A"), "stockentry", rows(row));
		// With a null list the call returns without touching anything.
		MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(order, entry, null, true, false, Collections.emptyList());
		assertNull(stock.get("qty"));
		// Given the list, its header qty, base qty and order number are taken from the order, and
		// the modifier becomes the stored user.
		MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(order, entry, stock, true, false, Collections.emptyList());
		assertEquals("20/20/MO-1", vals(stock, "qty", "baseqty", "orderno"));
		assertEquals(user, stock.get("modifier"));
		// Row trace: base 20 × 2/1 × 100% = 40 for standard and demand. 40 − 5 issued = 35
		// unissued. A 10% allowance over 40 gives 44 upper, and 44 − 5 = 39 sendable. The 5 issued
		// shows as WIP.
		assertEquals("40.00/40.00/35.00/44/39/5", vals(row, "standqty", "demandqty", "unissueqty", "~extraratioqty", "~cansendqty", "~wipqty"));
		// With lead time 0, the demand date is the entry's plan begin time.
		assertEquals(Date.valueOf("2024-03-01"), row.get("demanddate"));
	}

	/**
	 * Stores an org plus an app parameter record holding the given fwarehousesource. The record
	 * uses the app id that getPmAppParameterMap reads for pom_mftstock.
	 */
	static DynamicObject org(long id, String warehousesource) {
		var org = saved("bos_org", "id", id);
		saved("bos_appparameter", "appid", "064+TL0DU6T9", "org", org, "params", "{\"fwarehousesource\":\"" + warehousesource + "\"}");
		return org;
	}

	@Test
	void stk16DefaultSupplyOrgAndWarehouse() {
		// Org 10 has source 1, and material 501's production info supplies the supply org,
		// warehouse and location.
		var org = org(10L, "1");
		var m501 = saved("bd_material", "id", 501L, "number", "M-501");
		var w1 = saved("bd_warehouse");
		var l1 = saved("bd_location");
		StockCulTest.mftInfo(org, m501, "supplyorgunitid", org, "warehouse", w1, "location", l1);
		var row = row("materielmasterid", m501, "warehouseid", null, "supplyorgid", null);
		var none = row("materielmasterid", saved("bd_material", "id", 502L));
		obj("pom_mftstock", "org", org, "stockentry", rows(row, none));
		// Material 502 has no production info, so its row keeps a null supply org and warehouse.
		CreateStockUtils.getStockWareHouse(row, orderEntry(), org, "pom_mftstock");
		CreateStockUtils.getStockWareHouse(none, orderEntry(), org, "pom_mftstock");
		assertEquals("10/" + w1.getPkValue() + "/" + l1.getPkValue(), vals(row, "supplyorgid.id", "warehouseid.id", "location.id"));
		assertEquals("null/null", vals(none, "supplyorgid", "warehouseid"));
	}

	@Test
	void stk17RowWarehouseFromWorkCentre() {
		// Org 1 has source 0, under which the order entry's work centre decides the row's
		// warehouse.
		var org1 = org(1L, "0");
		var w5 = saved("bd_warehouse");
		var l5 = saved("bd_location");
		var w6 = saved("bd_warehouse");
		var wc11 = saved("mpdm_workcentre", "id", 11L, "warehouse", w5, "location", l5);
		var wc12 = saved("mpdm_workcentre", "id", 12L, "warehouse", null);
		var row = row("isbackflush", "B", "oprworkcenter", null, "warehouseid", null);
		var backflush = row("isbackflush", "A", "warehouseid", w6);
		obj("pom_mftstock", "stockentry", rows(row, backflush));
		// The non-backflush row (B) takes wc11's warehouse and location, while the backflush row
		// (A) keeps w6.
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, row, orderEntry("workcenter", wc11));
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, backflush, orderEntry("workcenter", wc11));
		assertEquals(Arrays.asList(w5, l5, w6), Arrays.asList(row.get("warehouseid"), row.get("location"), backflush.get("warehouseid")));
		// work centre without warehouse: the row's work centre, else none (through the order data)
		var baseData = new OrderBaseData();
		// Gives the baseData overload below org 1's source 0.
		baseData.setWarehouseOrgMap(Collections.singletonMap("1", "0"));
		row.set("oprworkcenter", saved("mpdm_workcentre", "id", 13L, "warehouse", w6));
		// wc12 has no warehouse, so the row's operation work centre 13 supplies w6. Once that is
		// cleared, the row ends up with no warehouse.
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, row, orderEntry("workcenter", wc12), baseData);
		assertEquals(w6, row.get("warehouseid"));
		row.set("oprworkcenter", null);
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, row, orderEntry("workcenter", wc12), baseData);
		assertNull(row.get("warehouseid"));
		// source "1": unchanged
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org(2L, "1"), row, orderEntry("workcenter", wc11));
		assertNull(row.get("warehouseid"));
		// the stock form's row (plan scope off)
		var formRow = row("materialid", saved("bd_materialmftinfo"), "isbackflush", "B", "location", null);
		var model = new InMemoryDataModel(obj("pom_mftstock", "org", org1, "orderentryid", orderEntry("workcenter", wc11),
				"stockentry", rows(formRow)));
		// The form overload reads the org, the order entry and row 0 from the model, and yields
		// the same w5 and l5 as the direct call.
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, "pom_mftstock", model, 0);
		assertEquals(Arrays.asList(w5, l5), Arrays.asList(formRow.get("warehouseid"), formRow.get("location")));
	}
}
