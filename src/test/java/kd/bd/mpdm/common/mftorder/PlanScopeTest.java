package kd.bd.mpdm.common.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.InMemoryDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PlanScopeTest {

	private static DynamicObject org1;
	private static DynamicObject org9;

	private static DynamicObject newObject(String entity, long id) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		return obj;
	}

	private static DynamicObject saved(String entity, long id, String number) {
		DynamicObject obj = newObject(entity, id);
		obj.set("number", number);
		obj.set("name", number);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	private static DynamicObject mftInfo(long id, DynamicObject master, DynamicObject createorg) {
		DynamicObject mft = newObject("bd_materialmftinfo", id);
		mft.set("masterid", master);
		mft.set("createorg", createorg);
		mft.set("status", "C");
		mft.set("enable", "1");
		return mft;
	}

	private static Map<String, Long> supply(long org, long warehouse, long location) {
		Map<String, Long> m = new HashMap<>();
		m.put("entrysupplyorg", org);
		m.put("entrywarehouse", warehouse);
		m.put("entrylocation", location);
		return m;
	}

	@BeforeAll
	static void seed() {
		org1 = saved("bos_org", 1L, "工厂1");
		org1.set("fisaccounting", true);
		SaveServiceHelper.save(new DynamicObject[] { org1 });
		org9 = saved("bos_org", 9L, "委托组织");
		for (long id : new long[] { 2L, 3L }) {
			saved("bos_org", id, "org" + id);
		}
	}

	@Test
	void ord8DefaultSupplyInfoFromPlanScope() {
		DynamicObject m50 = saved("bd_material", 50L, "M-50");
		DynamicObject m52 = saved("bd_material", 52L, "M-52");
		DynamicObject mft20 = mftInfo(20L, m50, org1);
		mft20.set("invinfosrc", "B");
		mft20.set("supplyorgunitid", newObject("bos_org", 2L));
		mft20.set("warehouse", newObject("bd_warehouse", 30L));
		mft20.set("location", newObject("bd_location", 31L));
		DynamicObject mft22 = mftInfo(22L, m52, org1);
		mft22.set("invinfosrc", "B");
		mft22.set("supplyorgunitid", newObject("bos_org", 2L));
		mft22.set("warehouse", newObject("bd_warehouse", 35L));
		mft22.set("location", newObject("bd_location", 36L));
		DynamicObject whs = newObject("msplan_planscope_whs", 601L);
		whs.set("status", "C");
		whs.set("enable", "1");
		whs.set("effectuate_type", "A");
		whs.set("createorg", org1);
		whs.set("warehouse", newObject("bd_warehouse", 30L));
		whs.set("planscope", newObject("msplan_planscope", 600L));
		DynamicObject matScope = newObject("msplan_matplanscop", 602L);
		matScope.set("status", "C");
		matScope.set("enable", "1");
		matScope.set("createorg", org1);
		matScope.set("material", m50);
		DynamicObject scopeRow = matScope.getDynamicObjectCollection("entrymatplanscop").addNew();
		scopeRow.set("planscope", newObject("msplan_planscope", 600L));
		scopeRow.set("start_useing", "1");
		scopeRow.set("supplier_org", newObject("bos_org", 3L));
		scopeRow.set("supplier_warehouse", newObject("bd_warehouse", 32L));
		scopeRow.set("supplier_shipping", newObject("bd_location", 33L));
		SaveServiceHelper.save(new DynamicObject[] { whs, matScope });

		Map<String, LinkedList<Object>> input = new HashMap<>();
		input.put("20100", new LinkedList<>(Arrays.asList(null, mft20, org1, null, null)));
		input.put("22100", new LinkedList<>(Arrays.asList(null, mft22, org1, null, null)));
		input.put("0100", new LinkedList<>(Arrays.asList(null, null, org1, null, null)));
		Map<String, Map<String, Long>> infos = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(input);
		Map<String, Map<String, Long>> expected = new HashMap<>();
		expected.put("20100", supply(3L, 32L, 33L));
		expected.put("22100", supply(2L, 35L, 36L));
		assertEquals(expected, infos);
		assertNull(PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(null));

		OrderBaseData baseData = new OrderBaseData();
		baseData.setSupplyInfos(infos);
		DynamicObject orderEntry = newObject("pom_mftorder", 120L).getDynamicObjectCollection("treeentryentity").addNew();
		DynamicObject stockEntry = newObject("pom_mftstock", 520L).getDynamicObjectCollection("stockentry").addNew();
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org1, mft20, null);
		PlanScopeHelper.setStockEntryOutWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org1, mft20, null);
		assertEquals("org3", stockEntry.getDynamicObject("supplyorgid").getString("number"));
		assertEquals(32L, stockEntry.getLong("warehouseid"));
		assertEquals(33L, stockEntry.getLong("location"));
		assertEquals("org3", stockEntry.getDynamicObject("outorgunitid").getString("number"));
		assertEquals(32L, stockEntry.getLong("outwarehouseid"));
		assertEquals(33L, stockEntry.getLong("outlocation"));

		DynamicObject untouched = newObject("pom_mftstock", 521L).getDynamicObjectCollection("stockentry").addNew();
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(new OrderBaseData(), untouched, orderEntry, org1, mft20, null);
		assertEquals(0L, untouched.getLong("warehouseid"));
	}

	@Test
	void ord11OrderFormDefaults() {
		DynamicObject w30 = saved("bd_warehouse", 30L, "W30");
		DynamicObject l31 = saved("bd_location", 31L, "L31");
		DynamicObject mft26 = mftInfo(26L, saved("bd_material", 55L, "M-55"), org1);
		mft26.set("inwarorg", org1);
		mft26.set("inwarehouse", w30);
		mft26.set("inwarelocation", l31);
		SaveServiceHelper.save(new DynamicObject[] { mft26 });
		DynamicObject order = newObject("pom_mftorder", 130L);
		order.set("org", org1);
		order.set("entrustdept", org9);
		for (int i = 0; i < 2; i++) {
			DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
			row.set("supplyrule", "A");
			row.set("inwardept", null);
			row.set("warehouse", null);
			row.set("location", null);
		}
		InMemoryDataModel model = new InMemoryDataModel(order);

		PlanScopeHelper.setInWarInfo(model, 1L, 55L, 1);
		assertEquals(1L, order.getLong("entryinwardept"));
		assertEquals(30L, order.getLong("entrywarehouse"));
		assertEquals(31L, model.getEntryRowEntity("treeentryentity", 1).getLong("location"));
		assertEquals(0L, model.getEntryRowEntity("treeentryentity", 0).getLong("location"));
		assertEquals(1L, PlanScopeHelper.innerTypeOrgId(0, model));
		PlanScopeHelper.setDefSupplyRule(model);
		assertEquals("C", model.getValue("supplyrule", 0));
		assertEquals("C", model.getValue("supplyrule", 1));
		assertEquals(9L, PlanScopeHelper.innerTypeOrgId(0, model));

		order.set("entrustdept", null);
		order.getDynamicObjectCollection("treeentryentity").get(0).set("supplyrule", "A");
		PlanScopeHelper.setDefSupplyRule(model);
		assertEquals("A", model.getValue("supplyrule", 0));
	}

	@Test
	void ord12InnerAssistCheckAfterMaterialChange() {
		DynamicObject material = newObject("bd_materialmftinfo", 27L);
		material.set("masterid", saved("bd_material", 57L, "M-57"));
		DynamicObject entry = newObject("pom_mftorder", 140L).getDynamicObjectCollection("treeentryentity").addNew();
		entry.set("supplyrule", "C");
		DynamicObject plan = newObject("mrp_materialplaninfo", 80L);
		plan.set("materialattr", "10050");
		Map<Long, Map<Object, DynamicObject>> planMap = Collections.singletonMap(9L, Collections.singletonMap(57L, plan));
		assertEquals("当前生产组织的物料（M-57），在委托组织（委托组织）物料计划信息的物料属性不等于内协件。",
				PlanScopeHelper.validateAfterMaterialChanged(entry, material, planMap, new HashMap<>(), org1, org9));

		DynamicObject network = newObject("mrp_definitionsupply", 77L);
		DynamicObject orgRow = network.getDynamicObjectCollection("orgentry").addNew();
		orgRow.set("supplyorg", org1);
		orgRow.set("supplyrule", "C");
		SaveServiceHelper.save(new DynamicObject[] { network });
		plan.set("materialattr", "10060");
		plan.set("supplynetwork", network);
		Map<Object, DynamicObject> networks = PlanScopeHelper.getSupplynetworkMap(Collections.singletonList(plan));
		assertEquals("", PlanScopeHelper.validateAfterMaterialChanged(entry, material, planMap, networks, org1, org9));

		assertEquals("", PlanScopeHelper.validateAfterMaterialChanged(entry, null, planMap, networks, org1, org9));
		assertTrue(PlanScopeHelper.getSupplynetworkMap(null).isEmpty());
		assertTrue(PlanScopeHelper.getSupplynetworkMap(new ArrayList<>()).isEmpty());
	}

	@Test
	void ord13MftInfoOfCreatingOrgFirst() {
		DynamicObject m58 = saved("bd_material", 58L, "M-58");
		DynamicObject m59 = saved("bd_material", 59L, "M-59");
		SaveServiceHelper.save(new DynamicObject[] { mftInfo(41L, m58, newObject("bos_org", 2L)), mftInfo(40L, m58, newObject("bos_org", 3L)),
				mftInfo(45L, m59, org1) });
		List<Long> masters = new ArrayList<>(Arrays.asList(58L, 59L));
		Map<Object, DynamicObject> infos = PlanScopeHelper.getMaterialMftInfos(masters, 1L, "bd_materialmftinfo", "masterid,createorg");
		assertEquals(2, infos.size());
		assertEquals(45L, infos.get(59L).getPkValue());
		assertEquals(40L, infos.get(58L).getPkValue());
		assertEquals(Collections.singletonList(58L), masters);

		assertNull(PlanScopeHelper.getMaterialMftInfos(null, 1L, "bd_materialmftinfo", "masterid"));
		assertNull(PlanScopeHelper.getMaterialMftInfos(new ArrayList<>(Arrays.asList(58L)), 0L, "bd_materialmftinfo", "masterid"));
		assertNull(PlanScopeHelper.getMaterialMftInfos(new ArrayList<>(Arrays.asList(58L)), 1L, " ", "masterid"));
	}
}
