/*
 * Tests ProgrameOperateStockUtils.expandStocks, which fills each stock bill's stockentry from the
 * component rows of its programme. It uses fixture builders from StockCulTest. Three stocks on one
 * order cover three cases: a programme with a usable component, a programme whose component has no
 * production info in the org, and no programme at all. A fourth stock with no org must throw.
 */
package kd.bd.mpdm.common.programe.utils;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProgrameStockTest {

	/**
	 * The material points its masterid at itself, then is saved again so that reference is stored.
	 */
	static DynamicObject material(long id) {
		var m = saved("bd_material", "id", id, "number", "M-" + id, "name", "Part" + id);
		m.set("masterid", m);
		SaveServiceHelper.save(new DynamicObject[] { m });
		return m;
	}

	/**
	 * Builds one component row with quantity 2 over 1, valid from validFrom until 2100-01-01, and
	 * fixed issue mode, backflush, unit and warehouse.
	 */
	static DynamicObject group(long id, DynamicObject material, String validFrom, DynamicObject unit, DynamicObject warehouse) {
		return obj("fmm_programe.groupentity", "id", id, "prodtype", "D", "entrymaterial", material, "entryqtytype", "A", "qtynumerator", 2,
				"qtydenominator", 1, "entryvaliddate", Date.valueOf(validFrom), "entryinvaliddate", Date.valueOf("2100-01-01"), "entryunit", unit,
				"entryissuemode", "11010", "entryisbackflush", "A", "entrywarehouse", warehouse, "entryisjumplevel", false);
	}

	@Test
	void stk10ExpandListsByRecipe() {
		var org = saved("bos_org", "id", 100L, "name", "Org100");
		var m8 = material(8L);
		var unit = unit();
		var wh1 = saved("bd_warehouse");
		// Production info exists only for material 8 in org 100, so material 9 used by PF-2 has
		// none.
		mftInfo(org, m8);
		var pf1 = saved("fmm_programe", "id", 40L, "number", "PF-1", "groupentity",
				rows(group(41L, m8, "2020-01-01", unit, wh1), group(42L, m8, "2025-01-01", unit, wh1)));
		var pf2 = saved("fmm_programe", "id", 43L, "number", "PF-2", "groupentity", rows(group(44L, material(9L), "2020-01-01", unit, wh1)));
		var tran = saved("mpdm_transactproduct", "showjump", false, "materialsource", "A");
		DynamicObject[] entries = new DynamicObject[3];
		for (int i = 0; i < 3; i++) {
			// Every order entry has base quantity 5, expand date 2024-01-01 and planned begin
			// 2024-03-01.
			entries[i] = obj("prop_mftorder.treeentryentity", "id", 101L + i, "expendbomtime", Date.valueOf("2024-01-01"), "planbegintime",
					Date.valueOf("2024-03-01"), "planendtime", Date.valueOf("2024-03-10"), "baseqty", 5);
		}
		var order = saved("prop_mftorder", "id", 1L, "billno", "MO-1", "org", org, "transactiontype", tran, "treeentryentity", rows(entries));
		var baseData = baseData(order, entries);
		var stock = obj("prop_mftstock", "programme", pf1, "org", org, "orderentryid", entries[0], "transactiontypeid", tran);
		var missing = obj("prop_mftstock", "programme", pf2, "org", org, "orderentryid", entries[1], "transactiontypeid", tran);
		var none = obj("prop_mftstock", "programme", null, "org", org, "orderentryid", entries[2], "transactiontypeid", tran);
		var stocks = new ArrayList<>(Arrays.asList(stock, missing, none));
		baseData.getSaveStocks().addAll(stocks);
		ProgrameOperateStockUtils.expandStocks(stocks, baseData);
		assertEquals(1, stock.getDynamicObjectCollection("stockentry").size());
		var row = stock.getDynamicObjectCollection("stockentry").get(0);
		// Standard and demand quantity are 10.00, which is base quantity 5 times 2 over 1. The row
		// takes the component's warehouse, and its demand date comes from the entry's planned
		// begin time.
		assertEquals("1/41/10.00/10.00/F/A", vals(row, "seq", "progentryid", "standqty", "demandqty", "sourcetype", "issuemode"));
		assertEquals(wh1, row.get("warehouseid"));
		assertEquals(Date.valueOf("2024-03-01"), row.get("demanddate"));
		assertTrue(none.getDynamicObjectCollection("stockentry").isEmpty());
		// The stock whose component lacks production info is dropped from the save list, while the
		// stock without a programme stays with no rows. The error text is stored under order id 1
		// and names the org and the material's number and name.
		assertEquals(Arrays.asList(stock, none), baseData.getSaveStocks());
		assertEquals("组织[Org100]上不存在配方组件分录中\"组件\"为【M-9,Part9】可用的物料生产信息;", baseData.getOrderErrInfoMap().get(1L));
		var noOrg = obj("prop_mftstock", "programme", pf1, "org", null, "orderentryid", entries[0], "transactiontypeid", tran);
		// A stock without an org stops the whole call with an exception that names the order's
		// billno.
		var e = assertThrows(KDBizException.class, () -> ProgrameOperateStockUtils.expandStocks(Collections.singletonList(noOrg), baseData));
		assertEquals("工单[MO-1]生成的组件清单的生产组织为空.", e.getMessage());
	}
}
