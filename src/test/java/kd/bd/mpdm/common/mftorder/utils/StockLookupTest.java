/*
 * Checks the read-side helpers of MPDMMftGenStocksUtils, OrderBaseData and CreateStockUtils
 * against records stored with saved. Covered are finding a stock list by order and entry, loading
 * orders and entries by id, unit conversion rates, app parameters, owner organisations, and
 * default bill type and number. The last test undoes and restores list statuses around a reverse
 * operation. Each test stores its own records, then compares the helper's result, including what
 * it returns for empty and null input.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.obj;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.rows;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class StockLookupTest {

	@Test
	void stk24LoadListsAndOrders() {
		var entry = obj("pom_mftorder.treeentryentity", "id", 11L);
		var order = saved("pom_mftorder", "id", 1L, "billno", "MO-1", "treeentryentity", rows(entry));
		saved("pom_mftstock", "id", 100L, "orderid", 1L, "orderentryid", entry);
		// Both lookups find stock 100. The first uses numeric order and entry ids; the second uses
		// the same ids as strings plus a chosen select property.
		assertEquals(100L, MPDMMftGenStocksUtils.getOrderStock(1L, 11L, "pom_mftstock", "pom_mftorder").getPkValue());
		assertEquals(100L, MPDMMftGenStocksUtils.getOrderStockBySelectProperties("1", "11", "pom_mftstock", "id").getPkValue());
		DynamicObject[] orders = MPDMMftGenStocksUtils.getManufactureOrderByIds("pom_mftorder", new String[] { "1" });
		assertEquals(Arrays.asList(order), Arrays.asList(orders));
		assertEquals(11L, MPDMMftGenStocksUtils.getManuEntryByEntryID(orders[0], "11").getPkValue());
		// A blank entity name and an empty id array each yield an empty array, not null, while
		// null ids to getOrderStock yield null.
		assertEquals(0, MPDMMftGenStocksUtils.getManufactureOrderByIds(" ", new String[] { "1" }).length);
		assertEquals(0, MPDMMftGenStocksUtils.getManufactureOrderByIds("pom_mftorder", new String[0]).length);
		assertNull(MPDMMftGenStocksUtils.getOrderStock(null, null, "pom_mftstock"));
	}

	@Test
	void stk25UnitConversionRate() {
		saved("bd_measureunits", "id", 1L, "precision", 0, "precisionaccount", "1");
		var unit = saved("bd_measureunits", "id", 2L, "precision", 2, "precisionaccount", "1");
		saved("bd_measureunitconv", "material", saved("bd_material", "id", 5L), "srcunit_id", 1L, "desunit", unit, "numerator", 1, "denominator", 12);
		// Unit 1 to unit 2 converts at 1/12 = 0.0833…, which comes back as 0.08, in line with unit
		// 2's precision of 2.
		assertEquals(new BigDecimal("0.08"), MPDMMftGenStocksUtils.getUnitRateConvert(5L, 1L, 2L));
		// The same unit on both sides gives one. No conversion record from unit 2 to unit 1 gives
		// zero, and so does a null material.
		assertEquals(BigDecimal.ONE, MPDMMftGenStocksUtils.getUnitRateConvert(5L, 2L, 2L));
		assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.getUnitRateConvert(5L, 2L, 1L));
		assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.getUnitRateConvert(null, 1L, 2L));
	}

	@Test
	void stk26PmAppParameters() {
		var org = saved("bos_org", "id", 100L);
		// Two parameter records exist for the same org under different app ids, and the stock
		// entity name decides which one is read.
		saved("bos_appparameter", "appid", "064+TL0DU6T9", "org", org, "params", "{\"fwarehousesource\":\"0\"}");
		saved("bos_appparameter", "appid", "1/OY+A2+47UY", "org", org, "params", "{\"fwarehousesource\":\"1\"}");
		assertEquals("0", MPDMMftGenStocksUtils.getPmAppParameterMap(100L, "pom_mftstock").get("fwarehousesource"));
		// om_mftstock reads the second record, while prop_mftstock matches neither and gets an
		// empty map.
		assertEquals("1", MPDMMftGenStocksUtils.getPmAppParameterMap(100L, "om_mftstock").get("fwarehousesource"));
		assertEquals(new HashMap<>(), MPDMMftGenStocksUtils.getPmAppParameterMap(100L, "prop_mftstock"));
	}

	@Test
	void stk27OwnerOrgOfSupplyOrg() {
		var org1 = saved("bos_org", "id", 1L);
		var org2 = saved("bos_org", "id", 2L, "fisaccounting", true);
		var org3 = saved("bos_org", "id", 3L, "fisaccounting", true);
		// org2 is related to org1 twice and org3 once. getOwners returns each accounting org once,
		// 2 then 3, and returns an empty list for null.
		for (DynamicObject from : new DynamicObject[] { org2, org2, org3 }) {
			saved("bos_orgrelation", "fromorg", from, "fromviewtype", "10", "toorg", org1, "toviewtype", "05");
		}
		assertEquals(Arrays.asList(2L, 3L), MPDMMftGenStocksUtils.getOwners(1L));
		assertEquals(Arrays.asList(), MPDMMftGenStocksUtils.getOwners(null));
		var baseData = new OrderBaseData();
		// The first getSupply call loads org 3, and the second hands back the very same instance,
		// so baseData keeps it.
		Object supply = baseData.getSupply(3L);
		assertEquals(org3, supply);
		assertSame(supply, baseData.getSupply(3L));
		// setSupplyMap resolves a Long id to the org record but leaves the String "2" unresolved,
		// so key 6 maps to null.
		baseData.setSupplyMap(Map.of(5L, 2L, 6L, "2"));
		assertEquals(org2, baseData.getSupplyMap().get(5L));
		assertNull(baseData.getSupplyMap().get(6L));
	}

	@Test
	void stk28DefaultBillTypeAndNumber() {
		var stock = obj("pom_mftstock", "billno", "");
		// With no default bill type and no coding rule, the lookups give 0 and null. Once both are
		// stored, they give 7 and prefix ST padded to length 4, which is ST0001.
		assertEquals(0L, MPDMMftGenStocksUtils.getDefalutBillType("pom_mftstock"));
		assertNull(MPDMMftGenStocksUtils.getAutoNumber(stock, "1", "pom_mftstock"));
		saved("bos_billtype", "id", 7L, "billformid", "pom_mftstock", "isdefault", true);
		saved("bos_coderule", "bizobject", "pom_mftstock", "prefix", "ST", "length", 4);
		assertEquals(7L, MPDMMftGenStocksUtils.getDefalutBillType("pom_mftstock"));
		assertEquals("ST0001", MPDMMftGenStocksUtils.getAutoNumber(stock, "1", "pom_mftstock"));
	}

	/**
	 * Concatenates the bill status letter of each pom_mrostock loaded by id, so three lists
	 * compare as one string.
	 */
	static String status(long... stockIds) {
		StringBuilder s = new StringBuilder();
		for (long id : stockIds) {
			s.append(BusinessDataServiceHelper.loadSingle(id, "pom_mrostock").getString("billstatus"));
		}
		return s.toString();
	}

	@Test
	void stk23UndoAndRestoreListsAroundReverseOperation() {
		var card71 = saved("mpdm_mrocardroute", "id", 71L);
		var card72 = saved("mpdm_mrocardroute", "id", 72L);
		DynamicObject[] entries = new DynamicObject[3];
		for (int i = 0; i < 3; i++) {
			entries[i] = obj("pom_mroorder.treeentryentity", "id", 2001L + i, "workcard", card72);
		}
		var order = saved("pom_mroorder", "id", 200L, "treeentryentity", rows(entries));
		// 300: card changed, audited; 301: card changed, submitted; 302: same card
		for (int i = 0; i < 3; i++) {
			// The substring takes C, B and C for lists 300, 301 and 302 in turn.
			saved("pom_mrostock", "id", 300L + i, "orderentryid", entries[i], "workcard", i == 2 ? card72 : card71, "billstatus", "CBC".substring(i, i + 1));
		}
		// unDoStock reverses only lists whose work card differs from their order entry's card. It
		// returns each entry id mapped to the operation to replay: audit for the audited list and
		// submit for the submitted one. Both lists drop to A, and 302 stays at C.
		var undone = CreateStockUtils.unDoStock(order, "pom_mrostock");
		assertEquals(Map.of(2001L, "audit", 2002L, "submit"), undone);
		assertEquals("AAC", status(300L, 301L, 302L));
		// Passing the same map back replays those operations and brings the statuses back to C, B,
		// C.
		CreateStockUtils.reUnDoStock(order, "pom_mrostock", undone);
		assertEquals("CBC", status(300L, 301L, 302L));
	}
}
