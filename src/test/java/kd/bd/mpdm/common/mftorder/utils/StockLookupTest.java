package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.obj;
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

class StockLookupTest {

	@Test
	void stk24LoadListsAndOrders() {
		DynamicObject entry = obj("pom_mftorder.treeentryentity", "id", 11L);
		DynamicObject order = saved("pom_mftorder", "id", 1L, "billno", "MO-1", "treeentryentity", StockCulTest.rows(entry));
		saved("pom_mftstock", "id", 100L, "orderid", 1L, "orderentryid", entry);
		assertEquals(100L, MPDMMftGenStocksUtils.getOrderStock(1L, 11L, "pom_mftstock", "pom_mftorder").getPkValue());
		assertEquals(100L, MPDMMftGenStocksUtils.getOrderStockBySelectProperties("1", "11", "pom_mftstock", "id").getPkValue());
		DynamicObject[] orders = MPDMMftGenStocksUtils.getManufactureOrderByIds("pom_mftorder", new String[] { "1" });
		assertEquals(Arrays.asList(order), Arrays.asList(orders));
		assertEquals("11", MPDMMftGenStocksUtils.getManuEntryByEntryID(orders[0], "11").getPkValue().toString());
		assertEquals(0, MPDMMftGenStocksUtils.getManufactureOrderByIds(" ", new String[] { "1" }).length);
		assertEquals(0, MPDMMftGenStocksUtils.getManufactureOrderByIds("pom_mftorder", new String[0]).length);
		assertNull(MPDMMftGenStocksUtils.getOrderStock(null, null, "pom_mftstock"));
	}

	@Test
	void stk25UnitConversionRate() {
		saved("bd_measureunits", "id", 1L, "precision", 0, "precisionaccount", "1");
		DynamicObject unit = saved("bd_measureunits", "id", 2L, "precision", 2, "precisionaccount", "1");
		saved("bd_measureunitconv", "material", saved("bd_material", "id", 5L), "srcunit_id", 1L, "desunit", unit, "numerator", 1, "denominator", 12);
		assertEquals(new BigDecimal("0.08"), MPDMMftGenStocksUtils.getUnitRateConvert(5L, 1L, 2L));
		assertEquals(BigDecimal.ONE, MPDMMftGenStocksUtils.getUnitRateConvert(5L, 2L, 2L));
		assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.getUnitRateConvert(5L, 2L, 1L));
		assertEquals(BigDecimal.ZERO, MPDMMftGenStocksUtils.getUnitRateConvert(null, 1L, 2L));
	}

	@Test
	void stk26PmAppParameters() {
		DynamicObject org = saved("bos_org", "id", 100L);
		saved("bos_appparameter", "appid", "064+TL0DU6T9", "org", org, "params", "{\"fwarehousesource\":\"0\"}");
		saved("bos_appparameter", "appid", "1/OY+A2+47UY", "org", org, "params", "{\"fwarehousesource\":\"1\"}");
		assertEquals("0", MPDMMftGenStocksUtils.getPmAppParameterMap(100L, "pom_mftstock").get("fwarehousesource"));
		assertEquals("1", MPDMMftGenStocksUtils.getPmAppParameterMap(100L, "om_mftstock").get("fwarehousesource"));
		assertEquals(new HashMap<>(), MPDMMftGenStocksUtils.getPmAppParameterMap(100L, "prop_mftstock"));
	}

	@Test
	void stk27OwnerOrgOfSupplyOrg() {
		DynamicObject org1 = saved("bos_org", "id", 1L);
		DynamicObject org2 = saved("bos_org", "id", 2L, "fisaccounting", true);
		DynamicObject org3 = saved("bos_org", "id", 3L, "fisaccounting", true);
		for (DynamicObject from : new DynamicObject[] { org2, org2, org3 }) {
			saved("bos_orgrelation", "fromorg", from, "fromviewtype", "10", "toorg", org1, "toviewtype", "05");
		}
		assertEquals(Arrays.asList(2L, 3L), MPDMMftGenStocksUtils.getOwners(1L));
		assertEquals(Arrays.asList(), MPDMMftGenStocksUtils.getOwners(null));
		OrderBaseData baseData = new OrderBaseData();
		Object supply = baseData.getSupply(3L);
		assertEquals(org3, supply);
		assertSame(supply, baseData.getSupply(3L));
		Map<Long, Object> map = new HashMap<>();
		map.put(5L, 2L);
		map.put(6L, "2");
		baseData.setSupplyMap(map);
		assertEquals(org2, baseData.getSupplyMap().get(5L));
		assertNull(baseData.getSupplyMap().get(6L));
	}

	@Test
	void stk28DefaultBillTypeAndNumber() {
		DynamicObject stock = obj("pom_mftstock", "billno", "");
		assertEquals(0L, MPDMMftGenStocksUtils.getDefalutBillType("pom_mftstock"));
		assertNull(MPDMMftGenStocksUtils.getAutoNumber(stock, "1", "pom_mftstock"));
		saved("bos_billtype", "id", 7L, "billformid", "pom_mftstock", "isdefault", true);
		saved("bos_coderule", "bizobject", "pom_mftstock", "prefix", "ST", "length", 4);
		assertEquals(7L, MPDMMftGenStocksUtils.getDefalutBillType("pom_mftstock"));
		assertEquals("ST0001", MPDMMftGenStocksUtils.getAutoNumber(stock, "1", "pom_mftstock"));
	}
}
