/*
 * Checks CalPickMaterialUtils.calPickPairs, which turns orders and their saved stock lists into a
 * map from "billno@entryId" to a quantity. The helpers build an order whose entries all have qty
 * 10 and a list row with 50 issued against 100 demanded. The test saves these, registers a
 * precision row only for unit 7, then checks one good order and one whose unit has no precision
 * row.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalPickMaterialUtilsTest {

	/**
	 * Only entries that later get a stock() list take part in the result, so entry 12 of MO-001
	 * adds no key.
	 */
	private static DynamicObject order(long id, String billno, DynamicObject tran, long... entryIds) {
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
		order.set("id", id);
		order.set("billno", billno);
		order.set("transactiontype", tran);
		for (long entryId : entryIds) {
			DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
			entry.set("id", entryId);
			entry.set("qty", new BigDecimal(10));
		}
		return order;
	}

	/**
	 * Ties one list to one order entry by order id, bill number and entry id; the row's unit is
	 * only an id, so its precision has to come from the T_bd_Measureunit table.
	 */
	private static DynamicObject stock(DynamicObject order, long entryId, long unitId) {
		DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
		unit.set("id", unitId);
		DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
		stock.set("orderid", order.getPkValue());
		stock.set("orderno", order.getString("billno"));
		stock.set("orderentryid", entryId);
		DynamicObject row = stock.getDynamicObjectCollection("stockentry").addNew();
		row.set("qtytype", "A");
		row.set("actissueqty", new BigDecimal(50));
		row.set("demandqty", new BigDecimal(100));
		row.set("useratio", new BigDecimal(100));
		row.set("materialunitid", unit);
		row.set("isbackflush", "A");
		row.set("issuemode", "A");
		row.set("iskeypart", false);
		return stock;
	}

	@Test
	void stk33PickPairs() {
		DynamicObject tran = BusinessDataServiceHelper.newDynamicObject("mpdm_transactproduct");
		tran.set("id", 10L);
		tran.set("controlscope", "A");
		DynamicObject order = order(1L, "MO-001", tran, 11L, 12L);
		DynamicObject badUnit = order(2L, "MO-002", tran, 21L);
		SaveServiceHelper.save(new DynamicObject[] { tran, stock(order, 11L, 7L), stock(badUnit, 21L, 8L) });
		// Only unit 7 gets a precision row, with 2 decimals; unit 8, used by MO-002, stays without
		// one.
		DB.execute(DBRoute.base, "insert into T_bd_Measureunit (fid, fprecision, fprecisiontype) values (?, ?, ?)", new Object[] { 7L, 2, "1" });

		// Only entry 11 has a list, so the map has one key; 5.00 fits 50 issued ÷ (100 demanded ÷
		// 10 ordered), shown at the unit's two decimals.
		assertEquals(Collections.singletonMap("MO-001@11", new BigDecimal("5.00")),
				CalPickMaterialUtils.calPickPairs(Collections.singletonList(order), false));
		// A unit with no precision row makes the whole call throw instead of skipping that order.
		KDException e = assertThrows(KDException.class,
				() -> CalPickMaterialUtils.calPickPairs(Collections.singletonList(badUnit), false));
		assertEquals("stock materialunitid not exist", e.getMessage());
	}
}
