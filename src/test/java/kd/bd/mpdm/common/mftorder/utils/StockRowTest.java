package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.obj;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.rows;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.entity.Promater;
import kd.bd.mpdm.common.programe.utils.ProgrameOperateStockUtils;
import kd.bos.dataentity.entity.DynamicObject;

class StockRowTest {

	@Test
	void stk12MayJumpLevelsBeExpanded() {
		DynamicObject tranA = saved("mpdm_transactproduct", "stockmaterials", "A", "showjump", true);
		DynamicObject tranB = saved("mpdm_transactproduct", "stockmaterials", "B", "showjump", true);
		DynamicObject out = saved("mpdm_transactout", "feedtype", "A", "showjump", true);
		assertTrue(CreateStockByBomUtils.isShowJump(tranA));
		assertFalse(CreateStockByBomUtils.isShowJump(tranB));
		assertTrue(ProgrameOperateStockUtils.isShowJump(out));
		assertFalse(ProgrameOperateStockUtils.isShowJump(null));
		DynamicObject entry = obj("pom_mftorder.treeentryentity");
		obj("pom_mftorder", "transactiontype", tranA, "treeentryentity", rows(entry));
		assertTrue(MPDMMftGenStocksUtils.isShowJumpFromOrder(entry));
		assertFalse(MPDMMftGenStocksUtils.isShowJumpFromOrder(null));
	}

	@Test
	void stk13LinkExpandedRowsToParents() {
		DynamicObject p = saved("bd_materialmftinfo");
		DynamicObject a = saved("bd_materialmftinfo");
		DynamicObject b = saved("bd_materialmftinfo");
		DynamicObject row0 = obj("pom_mftstock.stockentry", "id", 1L, "materialid", a, "parentmaterial", p, "sourcetype", "A", "pstockentryid", 9L);
		DynamicObject row1 = obj("pom_mftstock.stockentry", "id", 2L, "materialid", b, "parentmaterial", a, "sourcetype", "A", "pstockentryid", 9L);
		DynamicObject stock = obj("pom_mftstock", "productid", p, "stockentry", rows(row0, row1));
		CreateStockByBomUtils.setParentEntryId(Arrays.asList(stock), Arrays.asList(row0));
		assertEquals("0/9", row0.get("pstockentryid") + "/" + row1.get("pstockentryid"));
		CreateStockByBomUtils.setPStockEntryId(Arrays.asList(stock));
		assertEquals("0/1", row0.get("pstockentryid") + "/" + row1.get("pstockentryid"));
		// a row type without pstockentryid: unchanged
		DynamicObject other = obj("om_mftstock.stockentry", "id", 2L, "materialid", b, "parentmaterial", a, "sourcetype", "A");
		CreateStockByBomUtils.setPStockEntryId(obj("om_mftstock", "productid", p, "stockentry", rows(other)));
		assertFalse(other.containsProperty("pstockentryid"));
	}

	@Test
	void stk14KeysReplacementPidAndSeq() {
		DynamicObject plan = saved("mpdm_replaceplan", "id", 77L);
		DynamicObject r1 = obj("pom_mftstock.stockentry", "priority", 0, "pid", 0L, "ismainreplace", false);
		DynamicObject r2 = obj("pom_mftstock.stockentry", "replaceplan", plan, "priority", 0, "ismainreplace", true);
		DynamicObject r3 = obj("pom_mftstock.stockentry", "replaceplan", plan, "priority", 1, "ismainreplace", false);
		DynamicObject stock = obj("pom_mftstock", "stockentry", rows(r1, r2, r3));
		MPDMMftGenStocksUtils.updateRepPid(Arrays.asList(stock));
		assertTrue(stock.getLong("id") > 0 && r1.getLong("id") > 0 && r2.getLong("id") > 0);
		assertEquals(r2.getPkValue(), r3.get("pid"));
		assertEquals("1,2,3", r1.get("seq") + "," + r2.get("seq") + "," + r3.get("seq"));
		MPDMMftGenStocksUtils.updateRepPid(Collections.emptyList());
	}

	@Test
	void stk15RowDefaultsAndMainQuantities() {
		DynamicObject w1 = saved("bd_warehouse");
		DynamicObject w9 = saved("bd_warehouse");
		DynamicObject info = saved("bd_materialmftinfo", "issuemode", "11050", "warehouse", w1, "isstockallot", true, "outwarehouse", w9,
				"isquotacontrol", false);
		DynamicObject row = obj("pom_mftstock.stockentry", "qtytype", "A", "useratio", 100, "qtynumerator", 1, "qtydenominator", 1,
				"scraprate", 0, "fixscrap", 0);
		CreateStockUtils.setStockEntryByMftInfo(row, info);
		assertEquals("B/true", row.get("issuemode") + "/" + row.get("isstockallot"));
		assertEquals(w1, row.get("warehouseid"));
		assertEquals(w9, row.get("outwarehouseid"));
		CreateStockUtils.setStockEntryByBomInfo(row, null);
		assertEquals("B", row.get("issuemode"));
		CreateStockUtils.setStockEntryByBomInfoExPandWarehouse(row, obj("pdm_mftbom.entry", "entryissuemode", "11010"));
		assertEquals("A", row.get("issuemode"));
		DynamicObject entry = obj("pom_mftorder.treeentryentity", "baseqty", 10, "baseunit",
				saved("bd_measureunits", "precision", 2, "precisionaccount", "1"));
		CreateStockUtils.setMainQty(row, entry, info, false);
		for (String f : new String[] { "standqty", "demandqty", "extraratioqty", "cansendqty" }) {
			assertEquals(new BigDecimal("10.00"), row.get(f), f);
		}
	}

	@Test
	void stk19DemandDateOfRow() {
		Date begin = Date.valueOf("2024-01-10");
		Date end = Date.valueOf("2024-01-20");
		assertEquals(Date.valueOf("2024-01-13"), CreateStockByBomUtils.getDemandDate(null, begin, obj("pom_mftstock.stockentry", "leadtime", 3), end));
		assertEquals(end, CreateStockByBomUtils.getDemandDate(null, begin, obj("pom_mftstock.stockentry", "leadtime", 15), end));
		assertEquals(begin, CreateStockByBomUtils.getDemandDate(null, begin, obj("pom_mftstock.stockentry"), end));
	}

	@Test
	void stk21RefreshListAfterOrderChange() {
		DynamicObject user = saved("bos_user", "id", 1L);
		DynamicObject unit = saved("bd_measureunits", "precision", 2, "precisionaccount", "1");
		DynamicObject entry = obj("pom_mftorder.treeentryentity", "id", 11L, "qty", 20, "baseqty", 20, "planbegintime",
				Date.valueOf("2024-03-01"), "planendtime", Date.valueOf("2024-03-10"));
		DynamicObject order = saved("pom_mftorder", "billno", "MO-1", "org", saved("bos_org"), "treeentryentity", rows(entry));
		DynamicObject row = obj("pom_mftstock.stockentry", "qtytype", "A", "useratio", 100, "qtynumerator", 2, "qtydenominator", 1,
				"materialunitid", unit, "issinhighlimit", 10, "issinlowlimit", 0, "actissueqty", 5, "leadtime", 0);
		DynamicObject stock = obj("pom_mftstock", "billstatus", "B", "baseqty", 10, "orderentryid", entry, "transactiontypeid",
				saved("mpdm_transactproduct", "stockmaterials", "A"), "stockentry", rows(row));
		MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(order, entry, null, true, false, Collections.emptyList());
		assertEquals(null, stock.get("qty"));
		MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(order, entry, stock, true, false, Collections.emptyList());
		assertEquals("20/20/MO-1", stock.get("qty") + "/" + stock.get("baseqty") + "/" + stock.get("orderno"));
		assertEquals(user, stock.get("modifier"));
		assertEquals("40.00/40.00/35.00", row.get("standqty") + "/" + row.get("demandqty") + "/" + row.get("unissueqty"));
		assertEquals("44/39/5", num(row, "extraratioqty") + "/" + num(row, "cansendqty") + "/" + num(row, "wipqty"));
		assertEquals(Date.valueOf("2024-03-01"), row.get("demanddate"));
	}

	@Test
	void stk11OperationMaterialAllocation() {
		DynamicObject wc = saved("mpdm_workcentre");
		DynamicObject route = saved("pdm_route", "id", 300L, "processentry", rows(obj("pdm_route.processentry", "parent", "1", "operationno", "10",
				"workcenter", wc)));
		DynamicObject bom = saved("pdm_mftbom", "id", 200L, "entry", rows(obj("pdm_mftbom.entry", "id", 2001L, "entryvaliddate",
				Date.valueOf("2024-01-01"), "entryinvaliddate", Date.valueOf("2099-12-31"), "entryqtynumerator", 1, "entryqtydenominator", 1)));
		saved("pdm_promaterdtb", "bom", bom, "processroute", route, "distribut", "1002", "effectdate", Date.valueOf("2024-01-01"),
				"invaliddate", Date.valueOf("2099-12-31"), "workprocedure", rows(obj("pdm_promaterdtb.workprocedure", "operationno", "10")),
				"dtbmaterentry", rows(obj("pdm_promaterdtb.dtbmaterentry", "id", 7001L, "dtballocatqty", 2, "dtballocatqtydeno", 1,
						"dtballocatbomid", 200L, "dtballocatbomentryid", 2001L, "dtballocatoperationno", "10", "dtballocatprocessseq", "1")));
		DynamicObject entry = obj("pom_mftorder.treeentryentity", "id", 11L, "expendbomtime", Date.valueOf("2024-03-05"), "processroute", route);
		DynamicObject late = obj("pom_mftorder.treeentryentity", "id", 12L, "expendbomtime", Date.valueOf("2023-03-05"), "processroute", route);
		DynamicObject noRoute = obj("pom_mftorder.treeentryentity", "id", 13L, "processroute", null);
		saved("pom_mftorder", "transactiontype", null, "treeentryentity", rows(entry, late, noRoute));
		saved("sfc_manftech", "mftentryseq", entry, "oprentryentity", rows(obj("sfc_manftech.oprentryentity", "id", 9001L, "oprparent", "1",
				"oprno", "10")));
		List<Promater> result = MPDMMftGenStocksUtils.getPromaterResult(entry, "200", new HashMap<>());
		assertEquals(1, result.size());
		Promater p = result.get(0);
		assertEquals("10/1/7001/9001", p.getOprno() + "/" + p.getProcessseq() + "/" + p.getPromaterEntryid() + "/" + p.getWorkplanid());
		assertEquals("2001/2/1", p.getBomEntry().getPkValue() + "/" + p.getBomEntry().get("entryqtynumerator") + "/"
				+ p.getBomEntry().get("entryqtydenominator"));
		assertEquals(wc, p.getWorkcenter());
		assertNull(MPDMMftGenStocksUtils.getPromaterResult(late, "200", new HashMap<>()));
		assertTrue(MPDMMftGenStocksUtils.getPromaterResult(noRoute, "200", new HashMap<>()).isEmpty());
		assertTrue(MPDMMftGenStocksUtils.getPromaterResult(null, "200", new HashMap<>()).isEmpty());
		assertTrue(MPDMMftGenStocksUtils.getPromaterResult(entry, "", new HashMap<>()).isEmpty());
	}

	static String num(DynamicObject o, String field) {
		return o.getBigDecimal(field).stripTrailingZeros().toPlainString();
	}
}
