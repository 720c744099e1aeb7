package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.obj;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.rows;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.InMemoryDataModel;

class StockWarehouseTest {

	static DynamicObject org(long id, String warehousesource) {
		DynamicObject org = saved("bos_org", "id", id);
		saved("bos_appparameter", "appid", "064+TL0DU6T9", "org", org, "params", "{\"fwarehousesource\":\"" + warehousesource + "\"}");
		return org;
	}

	@Test
	void stk17RowWarehouseFromWorkCentre() {
		DynamicObject org1 = org(1L, "0");
		DynamicObject w5 = saved("bd_warehouse");
		DynamicObject l5 = saved("bd_location");
		DynamicObject w6 = saved("bd_warehouse");
		DynamicObject wc11 = saved("mpdm_workcentre", "id", 11L, "warehouse", w5, "location", l5);
		DynamicObject wc12 = saved("mpdm_workcentre", "id", 12L, "warehouse", null);
		DynamicObject wc13 = saved("mpdm_workcentre", "id", 13L, "warehouse", w6);
		DynamicObject row = obj("pom_mftstock.stockentry", "isbackflush", "B", "oprworkcenter", null, "warehouseid", null);
		DynamicObject backflush = obj("pom_mftstock.stockentry", "isbackflush", "A", "warehouseid", w6);
		obj("pom_mftstock", "stockentry", rows(row, backflush));
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, row, obj("pom_mftorder.treeentryentity", "workcenter", wc11));
		assertEquals(w5, row.get("warehouseid"));
		assertEquals(l5, row.get("location"));
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, backflush, obj("pom_mftorder.treeentryentity", "workcenter", wc11));
		assertEquals(w6, backflush.get("warehouseid"));
		// work centre without warehouse: the row's work centre, else none (through the order data)
		OrderBaseData baseData = new OrderBaseData();
		baseData.setWarehouseOrgMap(Collections.singletonMap("1", "0"));
		row.set("oprworkcenter", wc13);
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, row, obj("pom_mftorder.treeentryentity", "workcenter", wc12), baseData);
		assertEquals(w6, row.get("warehouseid"));
		row.set("oprworkcenter", null);
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, row, obj("pom_mftorder.treeentryentity", "workcenter", wc12), baseData);
		assertNull(row.get("warehouseid"));
		// source "1": unchanged
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org(2L, "1"), row, obj("pom_mftorder.treeentryentity", "workcenter", wc11));
		assertNull(row.get("warehouseid"));
		// the stock form's row (plan scope off)
		DynamicObject formRow = obj("pom_mftstock.stockentry", "materialid", saved("bd_materialmftinfo"), "isbackflush", "B", "location", null);
		InMemoryDataModel model = new InMemoryDataModel(obj("pom_mftstock", "org", org1, "orderentryid",
				obj("pom_mftorder.treeentryentity", "workcenter", wc11), "stockentry", rows(formRow)));
		MPDMMftGenStocksUtils.setStockEntryWarehouse(org1, "pom_mftstock", model, 0);
		assertEquals(w5, formRow.get("warehouseid"));
		assertEquals(l5, formRow.get("location"));
	}

	@Test
	void stk16DefaultSupplyOrgAndWarehouse() {
		DynamicObject org = org(10L, "1");
		DynamicObject m501 = saved("bd_material", "id", 501L, "number", "M-501");
		DynamicObject w1 = saved("bd_warehouse");
		DynamicObject l1 = saved("bd_location");
		saved("bd_materialmftinfo", "masterid", m501, "createorg", org, "status", "C", "enable", true, "supplyorgunitid", org,
				"warehouse", w1, "location", l1);
		DynamicObject row = obj("pom_mftstock.stockentry", "materielmasterid", m501, "warehouseid", null);
		DynamicObject none = obj("pom_mftstock.stockentry", "materielmasterid", saved("bd_material", "id", 502L), "warehouseid", null);
		obj("pom_mftstock", "org", org, "stockentry", rows(row, none));
		DynamicObject entry = obj("pom_mftorder.treeentryentity");
		CreateStockUtils.getStockWareHouse(row, entry, org, "pom_mftstock");
		CreateStockUtils.getStockWareHouse(none, entry, org, "pom_mftstock");
		assertEquals(org, row.get("supplyorgid"));
		assertEquals(w1, row.get("warehouseid"));
		assertEquals(l1, row.get("location"));
		assertNull(none.get("warehouseid"));
		assertNull(none.get("supplyorgid"));
	}
}
