package kd.bd.mpdm.common.mftorder.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StockCulTest {

	static DynamicObject obj(String entity, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static DynamicObject saved(String entity, Object... kv) {
		DynamicObject o = obj(entity, kv);
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	static DynamicObjectCollection rows(DynamicObject... rows) {
		DynamicObjectCollection c = new DynamicObjectCollection();
		c.addAll(java.util.Arrays.asList(rows));
		return c;
	}

	@Test
	void msc21IntegralCheckAndSafeDivision() {
		assertTrue(StockCulUtils.compareNumber(new BigDecimal("3.00")));
		assertFalse(StockCulUtils.compareNumber(new BigDecimal("3.5")));
		assertTrue(StockCulUtils.isInteger("12"));
		assertFalse(StockCulUtils.isInteger("0"));
		assertFalse(StockCulUtils.isInteger(null));
		assertEquals(new BigDecimal("2"), StockCulUtils.completeDivide(new BigDecimal("6"), new BigDecimal("3")));
		assertEquals(BigDecimal.ZERO, StockCulUtils.completeDivide(BigDecimal.ONE, BigDecimal.ZERO));
	}

	@Test
	void stk32CompareRowsWithReplacementPlans() {
		DynamicObject unit = saved("bd_measureunits", "precision", 2, "precisionaccount", "1");
		Map<String, Boolean> cfg = new HashMap<>();
		cfg.put("isCalculate", true);
		cfg.put("isReduction", true);
		cfg.put("isNeedVer", true);
		cfg.put("isNeedAuxp", true);
		Map<String, BigDecimal> res = StockCulUtils.calRepRes(obj("mpdm_bomreplace.repentry", "repmole", 2, "repdeno", 1, "repunit", unit),
				obj("mpdm_bomreplace", "mole", 1, "deno", 1), obj("pom_mftstock.stockentry", "qtynumerator", 3, "qtydenominator", 2), cfg);
		assertEquals("3.00/1.00", res.get("mole") + "/" + res.get("deno"));
		// computed denominator 0 becomes 1
		res = StockCulUtils.calRepRes(obj("mpdm_bomreplace.repentry", "repmole", 2, "repdeno", 1, "repunit", unit),
				obj("mpdm_bomreplace", "mole", 0, "deno", 1), obj("pom_mftstock.stockentry", "qtynumerator", 3, "qtydenominator", 2), cfg);
		assertEquals("6.00/1.00", res.get("mole") + "/" + res.get("deno"));
		DynamicObject master = saved("bd_material", "id", 501L);
		DynamicObject material = saved("bd_materialmftinfo", "masterid", master);
		DynamicObject row = obj("pom_mftstock.stockentry", "materialid", material, "childauxpropertyid", saved("bd_flexauxprop_bd", "id", 9L));
		assertEquals("50190", StockCulUtils.getStockCompareString(row, cfg));
	}
}
