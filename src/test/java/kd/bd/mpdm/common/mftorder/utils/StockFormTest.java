/*
 * Exercises the stock form's field-change handlers of MPDMMftGenStocksUtils against an in-memory
 * data model and form view. The tests check recalculated quantities, issue limits, field enabling,
 * backflush defaults and the order status text. Each test builds an unsaved stock list from rows
 * made by the row helper, so every quantity field starts at zero and only the values a test cares
 * about differ. Rejected edits are checked through the tips the view collects, in the order the
 * handlers raise them.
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

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.InMemoryDataModel;
import kd.bos.form.InMemoryFormView;

class StockFormTest {

	/**
	 * The nine quantity fields that the row helper zeroes, so recalculated results are compared
	 * against known starting values rather than unset ones.
	 */
	static final String[] QTYS = { "standqty", "demandqty", "extraratioqty", "lackraitioqty", "actissueqty", "cansendqty", "unissueqty",
			"useqty", "wipqty" };

	/** A form row with every quantity field at zero, plus the given values. */
	static DynamicObject row(Object... kv) {
		// The backflush time, pid, source type and BOM-extend defaults are set before the caller's
		// pairs are applied, so a pair passed in can overwrite any of them.
		var row = obj("pom_mftstock.stockentry", "backflushtime", "", "pid", 0L, "sourcetype", "", "isbomextend", false);
		for (String f : QTYS) {
			row.set(f, BigDecimal.ZERO);
		}
		// kv is read as name/value pairs, so an odd length makes kv[i + 1] run past the end.
		// Integer values become BigDecimal, which lets callers write plain numbers for quantity
		// and ratio fields.
		for (int i = 0; i < kv.length; i += 2) {
			row.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
		}
		return row;
	}

	@Test
	void stk29RecalculateQuantitiesOnFieldChange() {
		// These values are shared by all four rows. Rows 1 to 3 each drop one prerequisite, so
		// each rejection path below is hit once.
		Object[] good = { "materialunitid", unit(), "qtytype", "A", "useratio", 100, "qtynumerator", 1, "qtydenominator", 1, "scraprate",
				new BigDecimal("0.1"), "fixscrap", 0, "wastagerateformula", "B", "issinhighlimit", 10, "issinlowlimit", 5, "materialid", saved("bd_materialmftinfo") };
		var r0 = row(good);
		var r1 = row(good);
		r1.set("materialunitid", null);
		var r2 = row(good);
		r2.set("qtytype", "");
		var r3 = row(good);
		r3.set("materialid", null);
		var stock = obj("pom_mftstock", "baseqty", new BigDecimal(10), "orderentryid", obj("pom_mftorder.treeentryentity", "id", 11L),
				"transactiontypeid", saved("mpdm_transactproduct", "isconsiderloss", true, "deduction", ""), "stockentry", rows(r0, r1, r2, r3));
		var model = new InMemoryDataModel(stock);
		var view = new InMemoryFormView(model);
		// Row 0 trace: base 10 × numerator 3 / denominator 1 × use ratio 100% gives standard 30.
		// Scrap rate 0.1 with loss considered gives demand 33. The 10% high limit gives 36.3 and
		// the 5% low limit gives 33 × 0.95 = 31.35.
		MPDMMftGenStocksUtils.change4qtyRes("qtynumerator", new BigDecimal(3), model, 0, 0, view);
		assertEquals("30.00/33.00/33.00/36.3/31.35/36.3/0/0", vals(r0, "standqty", "demandqty", "unissueqty", "~extraratioqty", "~lackraitioqty",
				"~cansendqty", "~useqty", "~wipqty"));
		// The header fields carry the current row's demand and upper quantity.
		assertEquals("33.00/36.3", vals(stock, "demandqtyfield", "~extraratioqtyfield"));
		// This is the reverse direction. An upper quantity of 39.6 over demand 33 is 120%, so the
		// high limit becomes 20. A lower quantity of 29.7 is 90% of 33, so the low limit becomes
		// 10.
		stock.set("extraratioqtyfield", new BigDecimal("39.6"));
		MPDMMftGenStocksUtils.calHighLimit(0, model, view);
		stock.set("lackraitioqtyfield", new BigDecimal("29.7"));
		MPDMMftGenStocksUtils.calLowLimit(0, model, view);
		assertEquals("20/10", vals(r0, "~issinhighlimit", "~issinlowlimit"));
		// mistakes: no unit, no quantity type, no component, demand 0
		MPDMMftGenStocksUtils.change4qtyRes("qtynumerator", new BigDecimal(3), model, 1, 0, view);
		// On a row without a base unit the edit is refused and the field is left null rather than
		// 3.
		assertNull(r1.get("qtynumerator"));
		MPDMMftGenStocksUtils.change4qtyRes("useratio", new BigDecimal(50), model, 2, 0, view);
		assertNull(r2.get("useratio"));
		// calHighQty on row 3, which has no component, and calHighLimit after row 0's demand is
		// zeroed add the last two tips.
		MPDMMftGenStocksUtils.calHighQty(3, model, view, false);
		r0.set("demandqty", BigDecimal.ZERO);
		MPDMMftGenStocksUtils.calHighLimit(0, model, view);
		// One tip per rejected call, in call order.
		assertEquals(Arrays.asList("分录基本单位为空。", "请填写用量类型。", "请先录入组件。", "需求数量不能为零。"), view.getTips());
	}

	@Test
	void stk30EnableRulesAndBackflushDefault() {
		var plan = saved("mpdm_replaceplan");
		var stock = obj("pom_mftstock", "transactiontypeid", saved("mpdm_transactproduct", "backflushtime", ""), "stockentry",
				rows(row(), row("replaceplan", plan, "pid", 5L), row("sourcetype", "F")));
		var model = new InMemoryDataModel(stock);
		var view = new InMemoryFormView(model);
		// Row index -1 selects no row, so the header field's enable state is never set and reads
		// null.
		MPDMMftGenStocksUtils.setbackflush("B", -1, model, view, true);
		assertNull(view.getEnable("backflushtimefield"));
		MPDMMftGenStocksUtils.setbackflush("B", 0, model, view, true);
		var r0 = stock.getDynamicObjectCollection("stockentry").get(0);
		// For row 0, both the row and the header backflush time become A and the header field is
		// enabled, although "B" was passed in.
		assertEquals("A/A/true", vals(r0, "backflushtime") + "/" + vals(stock, "backflushtimefield") + "/" + view.getEnable("backflushtimefield"));
		// Row 0 is plain, row 1 belongs to a replacement plan with pid 5, and row 2 has source
		// type F. Use ratio is locked on row 0 and open on row 1. Material is open on row 0 and
		// locked on row 2. Quantity type is locked on row 1.
		MPDMMftGenStocksUtils.setUseratioEnable(model, view);
		MPDMMftGenStocksUtils.setMaterialEnable(model, view);
		assertEquals("false/true/true/false/false", view.getEnable("useratio#0") + "/" + view.getEnable("useratio#1") + "/"
				+ view.getEnable("materialid#0") + "/" + view.getEnable("qtytype#1") + "/" + view.getEnable("materialid#2"));
	}

	@Test
	void stk31ShowSourceOrderStatus() {
		var entry = obj("pom_mftorder.treeentryentity", "id", 11L, "planstatus", "C", "taskstatus", "A", "bizstatus", "A",
				"pickstatus", "A");
		saved("pom_mftorder", "treeentryentity", rows(entry));
		var model = new InMemoryDataModel(obj("pom_mftstock", "orderentryid", entry));
		MPDMMftGenStocksUtils.setOrderStatus(model, new InMemoryFormView(model));
		// The four entry statuses come back as labels joined by slashes, and setting this display
		// field does not mark the model as changed.
		assertEquals("下达/未开工/开立/未领料", model.getValue("orderstatus"));
		assertFalse(model.isDataChanged());
		// A list with no order entry gets an empty status text.
		var empty = new InMemoryDataModel(obj("pom_mftstock", "orderentryid", null));
		MPDMMftGenStocksUtils.setOrderStatus(empty, new InMemoryFormView(empty));
		assertEquals("", empty.getValue("orderstatus"));
	}
}
