package kd.bd.mpdm.common.mftorder.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StockCulTest {

	public static DynamicObject obj(String entity, Object... kv) {
		var o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	public static DynamicObject saved(String entity, Object... kv) {
		var o = obj(entity, kv);
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	public static DynamicObjectCollection rows(DynamicObject... rows) {
		DynamicObjectCollection c = new DynamicObjectCollection();
		c.addAll(Arrays.asList(rows));
		return c;
	}

	/** A unit of precision 2, rounding half up. */
	public static DynamicObject unit() {
		return saved("bd_measureunits", "precision", 2, "precisionaccount", "1");
	}

	/** Production info of a material usable in the org (status C, enabled), with the given values. */
	public static DynamicObject mftInfo(DynamicObject org, DynamicObject master, Object... kv) {
		var info = obj("bd_materialmftinfo", kv);
		info.set("masterid", master);
		info.set("createorg", org);
		info.set("status", "C");
		info.set("enable", true);
		SaveServiceHelper.save(new DynamicObject[] { info });
		return info;
	}

	/** Order data holding the order entries, each of the given order. */
	public static OrderBaseData baseData(DynamicObject order, DynamicObject... entries) {
		var baseData = new OrderBaseData();
		for (DynamicObject entry : entries) {
			baseData.getOrderEntryMap().put((Long) entry.getPkValue(), entry);
			baseData.getOrderMap().put((Long) entry.getPkValue(), order);
		}
		return baseData;
	}

	/** The fields' values joined by "/"; a field written "~f" gives its number without trailing zeros. */
	public static String vals(DynamicObject o, String... fields) {
		StringJoiner j = new StringJoiner("/");
		for (String f : fields) {
			j.add(f.startsWith("~") ? o.getBigDecimal(f.substring(1)).stripTrailingZeros().toPlainString() : String.valueOf(o.get(f)));
		}
		return j.toString();
	}

	@Test
	void msc21IntegralCheckAndSafeDivision() {
		assertTrue(StockCulUtils.compareNumber(new BigDecimal("3.00")));
		assertFalse(StockCulUtils.compareNumber(new BigDecimal("3.5")));
		assertTrue(StockCulUtils.isInteger("12"));
		assertFalse(StockCulUtils.isInteger("0") || StockCulUtils.isInteger(null));
		assertEquals(new BigDecimal("2"), StockCulUtils.completeDivide(new BigDecimal("6"), new BigDecimal("3")));
		assertEquals(BigDecimal.ZERO, StockCulUtils.completeDivide(BigDecimal.ONE, BigDecimal.ZERO));
	}

	@Test
	void stk32CompareRowsWithReplacementPlans() {
		var unit = unit();
		Map<String, Boolean> cfg = new HashMap<>();
		for (String k : new String[] { "isCalculate", "isReduction", "isNeedVer", "isNeedAuxp" }) {
			cfg.put(k, true);
		}
		var row = obj("pom_mftstock.stockentry", "qtynumerator", 3, "qtydenominator", 2);
		var res = StockCulUtils.calRepRes(obj("mpdm_bomreplace.repentry", "repmole", 2, "repdeno", 1, "repunit", unit),
				obj("mpdm_bomreplace", "mole", 1, "deno", 1), row, cfg);
		assertEquals("3.00/1.00", res.get("mole") + "/" + res.get("deno"));
		// computed denominator 0 becomes 1
		res = StockCulUtils.calRepRes(obj("mpdm_bomreplace.repentry", "repmole", 2, "repdeno", 1, "repunit", unit),
				obj("mpdm_bomreplace", "mole", 0, "deno", 1), row, cfg);
		assertEquals("6.00/1.00", res.get("mole") + "/" + res.get("deno"));
		row.set("materialid", saved("bd_materialmftinfo", "masterid", saved("bd_material", "id", 501L)));
		row.set("childauxpropertyid", saved("bd_flexauxprop_bd", "id", 9L));
		assertEquals("50190", StockCulUtils.getStockCompareString(row, cfg));
	}

	@Test
	void stk20UsedQuantityAndWip() {
		saved("mpdm_basicsrelation", "productiondomain", "A", "entryentity", rows(obj("mpdm_basicsrelation.entryentity", "key", "mftorder",
				"entitykey", "pom_mftorder")));
		var unit = unit();
		var tran = saved("mpdm_transactproduct", "id", 10L, "deduction", "A");
		DynamicObject[] entries = new DynamicObject[2];
		for (int i = 0; i < 2; i++) {
			entries[i] = obj("pom_mftorder.treeentryentity", "id", 11L + i, "bizstatus", i == 0 ? "A" : "C", "baseqty", 10, "qty", 10,
					"quainwaqty", 4, "unquainwaqty", 0, "scrinwaqty", 1, "reportqty", 0);
		}
		var order = saved("pom_mftorder", "treeentryentity", rows(entries));
		for (int i = 0; i < 2; i++) {
			saved("pom_mftstock", "id", 100L + i, "transactiontypeid", tran, "orderentryid", entries[i], "stockentry", rows(obj(
					"pom_mftstock.stockentry", "qtytype", "A", "demandqty", 20, "actissueqty", 20, "useqty", 0, "wipqty", 0, "materialunitid", unit)));
		}
		MPDMMftGenStocksUtils.aculUseQtyByOrderEntryId(Arrays.asList(11L, 12L), "A");
		var row = BusinessDataServiceHelper.loadSingle(100L, "pom_mftstock").getDynamicObjectCollection("stockentry").get(0);
		assertEquals("10.00/10.00", vals(row, "useqty", "wipqty"));
		// a closed order entry is skipped
		row = BusinessDataServiceHelper.loadSingle(101L, "pom_mftstock").getDynamicObjectCollection("stockentry").get(0);
		assertEquals("0/0", vals(row, "useqty", "wipqty"));
		// the same thread recalculates after more goods are received
		entries[0].set("quainwaqty", 9);
		SaveServiceHelper.save(new DynamicObject[] { order });
		MPDMMftGenStocksUtils.aculUseQtyByOrderEntryId(Arrays.asList(11L), "A");
		row = BusinessDataServiceHelper.loadSingle(100L, "pom_mftstock").getDynamicObjectCollection("stockentry").get(0);
		assertEquals("20.00/0.00", vals(row, "useqty", "wipqty"));
	}

	@Test
	void stk20OutsourcedUsedQuantityAfterMoreReceived() {
		saved("mpdm_basicsrelation", "productiondomain", "B", "entryentity", rows(obj("mpdm_basicsrelation.entryentity", "key", "mftorder",
				"entitykey", "pm_om_purorderbill")));
		var entry = obj("pm_om_purorderbill.billentry", "id", 21L, "baseqty", 10, "invbaseqty", 4);
		var order = saved("pm_om_purorderbill", "billentry", rows(entry));
		saved("om_componentlist", "id", 200L, "transactiontypeid", saved("mpdm_transactproduct", "deduction", "A"), "orderentryid", entry,
				"stockentry", rows(obj("om_componentlist.stockentry", "qtytype", "A", "demandqty", 20, "actissueqty", 20, "useqty", 0, "wipqty", 0,
						"materialunitid", unit())));
		MPDMMftGenStocksUtils.aculUseQtyByOrderEntryId(Arrays.asList(21L), "B");
		// the same thread recalculates after more goods are received
		entry.set("invbaseqty", 9);
		SaveServiceHelper.save(new DynamicObject[] { order });
		MPDMMftGenStocksUtils.aculUseQtyByOrderEntryId(Arrays.asList(21L), "B");
		var row = BusinessDataServiceHelper.loadSingle(200L, "om_componentlist").getDynamicObjectCollection("stockentry").get(0);
		assertEquals("18.00/2.00", vals(row, "useqty", "wipqty"));
	}
}
