package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.load;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.InMemoryDataModel;

class PlanScopeTest {

	private static DynamicObject org1;
	private static DynamicObject org9;

	private static DynamicObject mftInfo(long id, DynamicObject master, String invinfosrc, long warehouse, long location) {
		DynamicObject mft = obj("bd_materialmftinfo", id);
		mft.set("masterid", master);
		mft.set("createorg", org1);
		mft.set("status", "C");
		mft.set("enable", "1");
		mft.set("invinfosrc", invinfosrc);
		mft.set("supplyorgunitid", obj("bos_org", 2L));
		mft.set("warehouse", obj("bd_warehouse", warehouse));
		mft.set("location", obj("bd_location", location));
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
		org1 = obj("bos_org", 1L);
		org1.set("name", "工厂1");
		org1.set("fisaccounting", true);
		save(org1);
		org9 = saved("bos_org", 9L, "委托组织");
		saved("bos_org", 2L, "org2");
		saved("bos_org", 3L, "org3");
		DynamicObject mft26 = mftInfo(26L, saved("bd_material", 55L, "M-55"), "B", 30L, 31L);
		mft26.set("inwarorg", org1);
		mft26.set("inwarehouse", saved("bd_warehouse", 30L, "W30"));
		mft26.set("inwarelocation", saved("bd_location", 31L, "L31"));
		save(mft26);
	}

	@Test
	void ord7PlanScopeSwitchAskedOncePerThread() throws Exception {
		DynamicObject param = obj("bos_appparameter", 990L);
		param.set("appid", "msplan");
		param.set("params", "{\"isenableplanscope\":true}");
		save(param);
		List<Boolean> answers = new ArrayList<>();
		Thread thread = new Thread(() -> {
			answers.add(PlanScopeHelper.isUsePlanscope());
			param.set("params", "{\"isenableplanscope\":false}");
			save(param);
			answers.add(PlanScopeHelper.isUsePlanscope());
		});
		thread.start();
		thread.join();
		assertEquals(Arrays.asList(true, true), answers);
	}

	@Test
	void ord9SupplyInfoFromPlanScopeService() {
		DynamicObject mft = load("bd_materialmftinfo", 26L);
		DynamicObject orderEntry = obj("pom_mftorder", 150L).getDynamicObjectCollection("treeentryentity").addNew();
		DynamicObject stockEntry = obj("pom_mftstock", 550L).getDynamicObjectCollection("stockentry").addNew();
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(stockEntry, orderEntry, 55L, org1, mft, null);
		assertEquals("org2", stockEntry.getString("supplyorgid.number"));
		assertEquals(Arrays.asList(30L, 31L), Arrays.asList(stockEntry.getLong("warehouseid"), stockEntry.getLong("location")));
		Map<String, Long> batch = PlanScopeHelper.batchInvokPlanScopeService(new HashMap<>(), Collections.singletonMap("k", 26L),
				Collections.singletonMap("k", 1L), new HashMap<>(), new HashMap<>()).get("k");
		assertEquals(Arrays.asList(2L, 30L, 31L), Arrays.asList(batch.get("entrysupplyorg"), batch.get("entrywarehouse"), batch.get("entrylocation")));

		DynamicObject untouched = obj("pom_mftstock", 551L).getDynamicObjectCollection("stockentry").addNew();
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(untouched, orderEntry, 55L, org1, null, null);
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(null, orderEntry, 55L, org1, mft, null);
		assertEquals(0L, untouched.getLong("warehouseid"));
	}

	@Test
	void ord10ReceivingInfoWithPlanScopeOff() {
		for (long to : new long[] { 1L, 5L }) {
			DynamicObject relation = obj("bos_orgrelation", 980L + to);
			relation.set("fromorg", org1);
			relation.set("fromviewtype", "10");
			relation.set("toorg_id", to);
			relation.set("toviewtype", "05");
			save(relation);
		}
		Map<Long, Map<String, Object>> info = PlanScopeHelper.getMaterialInwareInfo(1L, new HashSet<>(Arrays.asList(55L, 56L)));
		assertEquals(Arrays.asList(0L, 1L, 30L, 31L), Arrays.asList(info.get(55L).get("planscope"), info.get(55L).get("inwarorg"),
				info.get(55L).get("inwarehouse"), info.get(55L).get("inwarelocation")));
		assertEquals(Arrays.asList(0L, 1L, 0L, 0L), Arrays.asList(info.get(56L).get("planscope"), info.get(56L).get("inwarorg"),
				info.get(56L).get("inwarehouse"), info.get(56L).get("inwarelocation")));
		assertEquals(info.get(55L), PlanScopeHelper.getMaterialInwareInfo(7L, 1L, Collections.singleton(55L)).get(55L));

		assertTrue(PlanScopeHelper.getMaterialInwareInfo(1L, Collections.emptySet()).isEmpty());
		assertEquals(0L, PlanScopeHelper.getDefInwareInfo(null, 55L, 1L).get("inwarehouse"));
	}

	@Test
	void ord8DefaultSupplyInfoFromPlanScope() {
		DynamicObject mft20 = mftInfo(20L, saved("bd_material", 50L, "M-50"), "B", 30L, 31L);
		DynamicObject mft22 = mftInfo(22L, saved("bd_material", 52L, "M-52"), "B", 35L, 36L);
		DynamicObject whs = obj("msplan_planscope_whs", 601L);
		DynamicObject matScope = obj("msplan_matplanscop", 602L);
		for (DynamicObject scope : new DynamicObject[] { whs, matScope }) {
			scope.set("status", "C");
			scope.set("enable", "1");
			scope.set("createorg", org1);
		}
		whs.set("effectuate_type", "A");
		whs.set("warehouse", obj("bd_warehouse", 30L));
		whs.set("planscope", obj("msplan_planscope", 600L));
		matScope.set("material", obj("bd_material", 50L));
		DynamicObject scopeRow = matScope.getDynamicObjectCollection("entrymatplanscop").addNew();
		scopeRow.set("planscope", obj("msplan_planscope", 600L));
		scopeRow.set("start_useing", "1");
		scopeRow.set("supplier_org", obj("bos_org", 3L));
		scopeRow.set("supplier_warehouse", obj("bd_warehouse", 32L));
		scopeRow.set("supplier_shipping", obj("bd_location", 33L));
		save(whs, matScope);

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
		DynamicObject orderEntry = obj("pom_mftorder", 120L).getDynamicObjectCollection("treeentryentity").addNew();
		DynamicObject stockEntry = obj("pom_mftstock", 520L).getDynamicObjectCollection("stockentry").addNew();
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org1, mft20, null);
		PlanScopeHelper.setStockEntryOutWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org1, mft20, null);
		assertEquals("org3", stockEntry.getString("supplyorgid.number"));
		assertEquals("org3", stockEntry.getString("outorgunitid.number"));
		assertEquals(Arrays.asList(32L, 33L, 32L, 33L), Arrays.asList(stockEntry.getLong("warehouseid"), stockEntry.getLong("location"),
				stockEntry.getLong("outwarehouseid"), stockEntry.getLong("outlocation")));

		DynamicObject untouched = obj("pom_mftstock", 521L).getDynamicObjectCollection("stockentry").addNew();
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(new OrderBaseData(), untouched, orderEntry, org1, mft20, null);
		assertEquals(0L, untouched.getLong("warehouseid"));
	}

	@Test
	void ord11OrderFormDefaults() {
		DynamicObject order = obj("pom_mftorder", 130L);
		order.set("org", org1);
		order.set("entrustdept", org9);
		for (int i = 0; i < 2; i++) {
			DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
			row.set("supplyrule", "A");
			row.set("location", null);
		}
		InMemoryDataModel model = new InMemoryDataModel(order);

		PlanScopeHelper.setInWarInfo(model, 1L, 55L, 1);
		assertEquals(Arrays.asList(1L, 30L, 31L, 0L), Arrays.asList(order.getLong("entryinwardept"), order.getLong("entrywarehouse"),
				model.getEntryRowEntity("treeentryentity", 1).getLong("location"), model.getEntryRowEntity("treeentryentity", 0).getLong("location")));
		assertEquals(1L, PlanScopeHelper.innerTypeOrgId(0, model));
		PlanScopeHelper.setDefSupplyRule(model);
		assertEquals(Arrays.asList("C", "C"), Arrays.asList(model.getValue("supplyrule", 0), model.getValue("supplyrule", 1)));
		assertEquals(9L, PlanScopeHelper.innerTypeOrgId(0, model));

		order.set("entrustdept", null);
		model.setValue("supplyrule", "A", 0);
		PlanScopeHelper.setDefSupplyRule(model);
		assertEquals("A", model.getValue("supplyrule", 0));
	}

	@Test
	void ord12InnerAssistCheckAfterMaterialChange() {
		DynamicObject material = obj("bd_materialmftinfo", 27L);
		material.set("masterid", saved("bd_material", 57L, "M-57"));
		DynamicObject entry = obj("pom_mftorder", 140L).getDynamicObjectCollection("treeentryentity").addNew();
		entry.set("supplyrule", "C");
		DynamicObject plan = obj("mrp_materialplaninfo", 80L);
		plan.set("materialattr", "10050");
		Map<Long, Map<Object, DynamicObject>> planMap = Collections.singletonMap(9L, Collections.singletonMap(57L, plan));
		assertEquals("当前生产组织的物料（M-57），在委托组织（委托组织）物料计划信息的物料属性不等于内协件。",
				PlanScopeHelper.validateAfterMaterialChanged(entry, material, planMap, new HashMap<>(), org1, org9));

		DynamicObject network = obj("mrp_definitionsupply", 77L);
		DynamicObject orgRow = network.getDynamicObjectCollection("orgentry").addNew();
		orgRow.set("supplyorg", org1);
		orgRow.set("supplyrule", "C");
		save(network);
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
		DynamicObject other41 = mftInfo(41L, m58, "B", 0L, 0L);
		other41.set("createorg", obj("bos_org", 2L));
		DynamicObject other40 = mftInfo(40L, m58, "B", 0L, 0L);
		other40.set("createorg", obj("bos_org", 3L));
		save(other41, other40, mftInfo(45L, saved("bd_material", 59L, "M-59"), "B", 0L, 0L));
		List<Long> masters = new ArrayList<>(Arrays.asList(58L, 59L));
		Map<Object, DynamicObject> infos = PlanScopeHelper.getMaterialMftInfos(masters, 1L, "bd_materialmftinfo", "masterid,createorg");
		assertEquals(2, infos.size());
		assertEquals(45L, infos.get(59L).getPkValue());
		assertEquals(40L, infos.get(58L).getPkValue());
		assertEquals(Arrays.asList(58L), masters);

		assertNull(PlanScopeHelper.getMaterialMftInfos(null, 1L, "bd_materialmftinfo", "masterid"));
		assertNull(PlanScopeHelper.getMaterialMftInfos(new ArrayList<>(masters), 0L, "bd_materialmftinfo", "masterid"));
		assertNull(PlanScopeHelper.getMaterialMftInfos(new ArrayList<>(masters), 1L, " ", "masterid"));
	}
}
