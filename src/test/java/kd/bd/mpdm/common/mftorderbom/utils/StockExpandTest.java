/*
 * Tests the expandGKStocks methods of CreateStockCardUtils and InnerProStocksUtils, which fill
 * stock lists with rows. The first builds rows from the enabled card material command of each
 * list's work card. The second builds them from the source order's list for inner cooperation
 * orders. The orders and entries reach both expanders through baseData. Input the expanders cannot
 * serve ends in a KDBizException, checked here by message: lists in several orgs, and production
 * info missing in the list's org.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.baseData;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.mftInfo;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.obj;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.rows;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.saved;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.unit;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.vals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

class StockExpandTest {

	@Test
	void stk8WorkCardListsFromCardMaterialCommands() {
		var org1 = saved("bos_org", "id", 1L);
		var card = saved("mpdm_mrocardroute", "id", 500L);
		var m1 = saved("bd_material", "id", 601L, "number", "M1");
		var unit = unit();
		mftInfo(org1, m1);
		// Command 900 for the card has two entries for m1, but only one row results.
		saved("mpdm_cardmatcommand", "id", 900L, "workcard", card, "status", "C", "enable", "1", "entryentity", rows(
				obj("mpdm_cardmatcommand.entryentity", "materielmasterid", m1, "issuemode", "A", "qtytype", "A", "useratio", 100, "qtynumerator", 1,
						"qtydenominator", 1, "materialunitid", unit),
				obj("mpdm_cardmatcommand.entryentity", "materielmasterid", m1, "issuemode", "M")));
		var e21 = obj("pom_mroorder.treeentryentity", "id", 21L, "planbegintime", Date.valueOf("2024-01-10"));
		var e22 = obj("pom_mroorder.treeentryentity", "id", 22L);
		var order = obj("pom_mroorder", "id", 20L, "treeentryentity", rows(e21, e22));
		// Here orderentryid holds the entry id 21 rather than the entry object.
		var stock = obj("pom_mrostock", "org", org1, "workcard", card, "orderentryid", 21L, "baseqty", 2);
		var noCard = obj("pom_mrostock", "org", org1, "workcard", null, "orderentryid", 22L, "baseqty", 2);
		// noCard has no work card, so it receives no rows.
		CreateStockCardUtils.expandGKStocks(Arrays.asList(stock, noCard), baseData(order, e21, e22), "pom_mrostock");
		assertEquals(1, stock.getDynamicObjectCollection("stockentry").size());
		var row = stock.getDynamicObjectCollection("stockentry").get(0);
		// Base quantity 2 × 1/1 × 100% gives 2.00 for standard, demand, sendable and unissued
		// quantity, and the list records command 900 as its source bill.
		assertEquals("2.00/2.00/2.00/2.00/B", vals(row, "standqty", "demandqty", "cansendqty", "unissueqty", "sourcetype"));
		assertEquals(900L, stock.get("sourcebillid"));
		// The demand date comes from entry 21's plan begin time.
		assertEquals(Date.valueOf("2024-01-10"), row.get("demanddate"));
		assertTrue(noCard.getDynamicObjectCollection("stockentry").isEmpty());
		// A list in org 2 alongside one in org 1 makes the whole call fail with the multi-org
		// message.
		var other = obj("pom_mrostock", "org", saved("bos_org", "id", 2L), "workcard", card, "orderentryid", 22L);
		var e = assertThrows(KDBizException.class,
				() -> CreateStockCardUtils.expandGKStocks(Arrays.asList(stock, other), baseData(order, e21, e22), "pom_mrostock"));
		assertEquals("不支持多个组织同时更新组件清单。", e.getMessage());
	}

	@Test
	void stk9InnerCooperationListsFromSourceList() {
		var org1 = saved("bos_org", "id", 11L);
		var m1 = saved("bd_material", "id", 701L, "number", "M-701");
		var unit = unit();
		var info = mftInfo(org1, m1, "issuemode", "11010", "isbackflush", "A", "isquotacontrol", false);
		var e10 = obj("pom_mftorder.treeentryentity", "id", 10L);
		saved("pom_mftorder", "id", 1L, "treeentryentity", rows(e10));
		var srcRows = rows();
		for (int i = 0; i < 2; i++) {
			// Source list 300 of order entry 10 holds rows for operations 20 and 30 in sequence 1.
			// The tech record maps operation ids 77 to 20 and 79 to 30.
			srcRows.add(obj("pom_mftstock.stockentry", "id", 3001L + i, "oprno", i == 0 ? "20" : "30", "processseq", "1", "materialid", info,
					"qtytype", "A", "useratio", 100, "qtynumerator", 1, "qtydenominator", 1, "materialunitid", unit, "leadtime", 0));
		}
		saved("pom_mftstock", "id", 300L, "orderentryid", e10, "stockentry", srcRows);
		saved("sfc_manftech", "oprentryentity", rows(obj("sfc_manftech.oprentryentity", "id", 77L, "oprno", "20", "oprparent", "1"),
				obj("sfc_manftech.oprentryentity", "id", 79L, "oprno", "30", "oprparent", "1")));
		DynamicObject[] inner = new DynamicObject[3];
		for (int i = 0; i < 3; i++) {
			// Inner entries 21, 22 and 23 point at operation ids 77, 79 and 78, with base
			// quantities 5, 3 and 5. Id 78 matches no operation.
			inner[i] = obj("pom_mftorder.treeentryentity", "id", 21L + i, "oprentryid", new long[] { 77L, 79L, 78L }[i], "srcorderentryid", 10L,
					"baseqty", i == 1 ? 3 : 5, "planbegintime", Date.valueOf("2024-02-01"), "planendtime", Date.valueOf("2024-02-05"));
		}
		var order2 = saved("pom_mftorder", "id", 2L, "treeentryentity", rows(inner));
		var tran = saved("mpdm_transactproduct", "isprocedure", true, "isconsiderloss", false);
		var list = obj("pom_mftstock", "orderid", 2L, "orderentryid", inner[0], "org", org1, "transactiontypeid", tran);
		var kept = obj("pom_mftstock.stockentry", "oprno", "30");
		var noOpr = obj("pom_mftstock", "orderid", 2L, "orderentryid", inner[2], "org", org1, "transactiontypeid", tran,
				"stockentry", rows(kept));
		var list22 = obj("pom_mftstock", "orderid", 2L, "orderentryid", inner[1], "org", org1, "transactiontypeid", tran);
		// Each list copies the source row for its own operation, at its own entry's base quantity.
		// list gets operation 20 at 5.00 and list22 gets operation 30 at 3.00. noOpr keeps its
		// existing row unchanged.
		InnerProStocksUtils.expandGKStocks(Arrays.asList(list, list22, noOpr), baseData(order2, inner), "pom_mftstock");
		assertEquals(1, list.getDynamicObjectCollection("stockentry").size());
		var row = list.getDynamicObjectCollection("stockentry").get(0);
		assertEquals("20/5.00/5.00/A/B", vals(row, "oprno", "standqty", "demandqty", "issuemode", "sourcetype"));
		assertEquals(1, list22.getDynamicObjectCollection("stockentry").size());
		assertEquals("30/3.00/3.00", vals(list22.getDynamicObjectCollection("stockentry").get(0), "oprno", "standqty", "demandqty"));
		assertEquals(Date.valueOf("2024-02-01"), row.get("demanddate"));
		// The link row points back to order 2 and its entry 21.
		var link = row.getDynamicObjectCollection("stockentry_lk").get(0);
		assertEquals("2/21", vals(link, "stockentry_lk_sbillid", "stockentry_lk_sid"));
		assertEquals(Arrays.asList(kept), noOpr.getDynamicObjectCollection("stockentry"));
		// production info kept to its creating org: none in org 12
		saved("bos_basedatactrl", "entitynumber", "bd_materialmftinfo", "defaultctrlstrategy", "2");
		// This list sits in org 12, where the control strategy stored above leaves material 701
		// with no usable production info.
		var otherOrg = obj("pom_mftstock", "orderid", 2L, "orderentryid", inner[0], "org", saved("bos_org", "id", 12L),
				"transactiontypeid", tran);
		var e = assertThrows(KDBizException.class,
				() -> InnerProStocksUtils.expandGKStocks(Arrays.asList(otherOrg), baseData(order2, inner), "pom_mftstock"));
		// The failure names the material by its number, M-701.
		assertEquals("物料（编码：M-701）在该受托组织下无可用的物料生产信息。", e.getMessage());
	}
}
