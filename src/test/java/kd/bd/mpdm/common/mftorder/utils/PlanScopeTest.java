package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.load;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.named;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.row;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.saved;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.vals;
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

/**
 * Tests PlanScopeHelper in four areas: caching the plan-scope switch per thread; resolving default
 * supply org, warehouse and location from plan scopes, material manufacturing info or org
 * relations; writing receiving and supply-rule defaults into an order form model; and the
 * inner-assist check after a material change. seed saves org 1, org 9, orgs 2 and 3, and
 * manufacturing info 26 for material 55, with receiving org 1, warehouse 30 and location 31.
 * mftInfo and newRow build unsaved records that each test tailors. SUPPLY lists the three supply
 * keys read from each result map.
 */
class PlanScopeTest {

	/**
	 * These are the keys of one supply-info map, in the order compared by vals.
	 */
	private static final String[] SUPPLY = { "entrysupplyorg", "entrywarehouse", "entrylocation" };
	private static DynamicObject org1;
	private static DynamicObject org9;

	private static DynamicObject mftInfo(long id, DynamicObject master, long warehouse, long location) {
		// Every info built here has supply org 2, so a result of 2 shows that the info's own
		// default was used rather than a plan scope.
		return obj("bd_materialmftinfo", id, "masterid", master, "createorg", org1, "status", "C", "enable", "1", "invinfosrc", "B",
				"supplyorgunitid", obj("bos_org", 2L), "warehouse", obj("bd_warehouse", warehouse), "location", obj("bd_location", location));
	}

	private static DynamicObject newRow(String entity, long id, String entryKey) {
		// row with no pairs just adds an empty entry row to a new, unsaved bill.
		return row(obj(entity, id), entryKey);
	}

	@BeforeAll
	static void seed() {
		org1 = saved("bos_org", 1L, "name", "工厂1", "fisaccounting", true);
		org9 = named("bos_org", 9L, "委托组织");
		named("bos_org", 2L, "org2");
		named("bos_org", 3L, "org3");
		// Info 26 also carries receiving org, warehouse and location, which ord9 and ord10 expect
		// back.
		save(OrdData.set(mftInfo(26L, named("bd_material", 55L, "M-55"), 30L, 31L), "inwarorg", org1, "inwarehouse",
				named("bd_warehouse", 30L, "W30"), "inwarelocation", named("bd_location", 31L, "L31")));
	}

	@Test
	void ord7PlanScopeSwitchAskedOncePerThread() throws Exception {
		// The switch starts as enabled.
		DynamicObject param = saved("bos_appparameter", 990L, "appid", "msplan", "params", "{\"isenableplanscope\":true}");
		List<Boolean> answers = new ArrayList<>();
		// Both reads run on the same new thread. The second read still returns true after the
		// switch is saved as disabled, so the value is kept for the rest of that thread.
		Thread thread = new Thread(() -> {
			answers.add(PlanScopeHelper.isUsePlanscope());
			param.set("params", "{\"isenableplanscope\":false}");
			save(param);
			answers.add(PlanScopeHelper.isUsePlanscope());
		});
		thread.start();
		// join comes before the assertion because answers is filled on the other thread.
		thread.join();
		assertEquals(Arrays.asList(true, true), answers);
	}

	@Test
	void ord8DefaultSupplyInfoFromPlanScope() {
		DynamicObject mft20 = mftInfo(20L, named("bd_material", 50L, "M-50"), 30L, 31L);
		DynamicObject mft22 = mftInfo(22L, named("bd_material", 52L, "M-52"), 35L, 36L);
		// The material plan scope for material 50 in org 1 points at scope 600 and supplies from
		// org 3, warehouse 32 and location 33. The saved scope-warehouse record ties warehouse 30
		// to the same scope 600.
		DynamicObject matScope = obj("msplan_matplanscop", 602L, "status", "C", "enable", "1", "createorg", org1, "material", mft20.get("masterid"));
		row(matScope, "entrymatplanscop", "planscope", obj("msplan_planscope", 600L), "start_useing", "1", "supplier_org", obj("bos_org", 3L),
				"supplier_warehouse", obj("bd_warehouse", 32L), "supplier_shipping", obj("bd_location", 33L));
		save(matScope, obj("msplan_planscope_whs", 601L, "status", "C", "enable", "1", "createorg", org1, "effectuate_type", "A",
				"warehouse", obj("bd_warehouse", 30L), "planscope", obj("msplan_planscope", 600L)));

		Map<String, LinkedList<Object>> input = new HashMap<>();
		// In each list, position 1 holds the manufacturing info and position 2 the org. The other
		// positions stay null.
		input.put("20100", new LinkedList<>(Arrays.asList(null, mft20, org1, null, null)));
		input.put("22100", new LinkedList<>(Arrays.asList(null, mft22, org1, null, null)));
		input.put("0100", new LinkedList<>(Arrays.asList(null, null, org1, null, null)));
		Map<String, Map<String, Long>> infos = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(input);
		// The entry with no manufacturing info gets no result. mft20's warehouse 30 is the one
		// tied to scope 600, and it gets that scope's 3/32/33, while mft22 with warehouse 35 keeps
		// its own 2/35/36.
		assertEquals(2, infos.size());
		assertEquals(Arrays.asList(3L, 32L, 33L), vals(infos.get("20100"), SUPPLY));
		assertEquals(Arrays.asList(2L, 35L, 36L), vals(infos.get("22100"), SUPPLY));
		// Null input returns null, not an empty map.
		assertNull(PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(null));

		OrderBaseData baseData = new OrderBaseData();
		// The setters take the resolved values from baseData, so the stock entry receives exactly
		// the values computed above.
		baseData.setSupplyInfos(infos);
		DynamicObject orderEntry = newRow("pom_mftorder", 120L, "treeentryentity");
		DynamicObject stockEntry = newRow("pom_mftstock", 520L, "stockentry");
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org1, mft20, null);
		PlanScopeHelper.setStockEntryOutWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org1, mft20, null);
		// The supply fields and the outgoing fields both get org 3, warehouse 32 and location 33.
		assertEquals(Arrays.asList("org3", "org3", 32L, 33L, 32L, 33L), Arrays.asList(stockEntry.getString("supplyorgid.number"),
				stockEntry.getString("outorgunitid.number"), stockEntry.getLong("warehouseid"), stockEntry.getLong("location"),
				stockEntry.getLong("outwarehouseid"), stockEntry.getLong("outlocation")));

		DynamicObject untouched = newRow("pom_mftstock", 521L, "stockentry");
		// With empty base data nothing is written, so warehouseid stays 0.
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(new OrderBaseData(), untouched, orderEntry, org1, mft20, null);
		assertEquals(0L, untouched.getLong("warehouseid"));
	}

	@Test
	void ord9SupplyInfoFromPlanScopeService() {
		DynamicObject mft = load("bd_materialmftinfo", 26L);
		DynamicObject orderEntry = newRow("pom_mftorder", 150L, "treeentryentity");
		DynamicObject stockEntry = newRow("pom_mftstock", 550L, "stockentry");
		// This overload takes material master 55 and info 26 instead of base data, and it yields
		// info 26's own org 2, warehouse 30 and location 31.
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(stockEntry, orderEntry, 55L, org1, mft, null);
		assertEquals(Arrays.asList("org2", 30L, 31L),
				Arrays.asList(stockEntry.getString("supplyorgid.number"), stockEntry.getLong("warehouseid"), stockEntry.getLong("location")));
		// The batch call, keyed by "k" with info 26 and org 1, returns the same three values.
		assertEquals(Arrays.asList(2L, 30L, 31L), vals(PlanScopeHelper.batchInvokPlanScopeService(new HashMap<>(),
				Collections.singletonMap("k", 26L), Collections.singletonMap("k", 1L), new HashMap<>(), new HashMap<>()).get("k"), SUPPLY));

		DynamicObject untouched = newRow("pom_mftstock", 551L, "stockentry");
		// A null info or a null stock entry leaves the row untouched and throws nothing.
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(untouched, orderEntry, 55L, org1, null, null);
		PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(null, orderEntry, 55L, org1, mft, null);
		assertEquals(0L, untouched.getLong("warehouseid"));
	}

	@Test
	void ord10ReceivingInfoWithPlanScopeOff() {
		for (long to : new long[] { 1L, 5L }) {
			// Saves relations 981 and 985 from org 1 to orgs 1 and 5.
			saved("bos_orgrelation", 980L + to, "fromorg", org1, "fromviewtype", "10", "toorg_id", to, "toviewtype", "05");
		}
		String[] keys = { "planscope", "inwarorg", "inwarehouse", "inwarelocation" };
		// Material 55 gets receiving org 1 with info 26's warehouse 30 and location 31, and plan
		// scope 0. Material 56 has no info, so it gets org 1 and zeros.
		Map<Long, Map<String, Object>> info = PlanScopeHelper.getMaterialInwareInfo(1L, new HashSet<>(Arrays.asList(55L, 56L)));
		assertEquals(Arrays.asList(0L, 1L, 30L, 31L), vals(info.get(55L), keys));
		assertEquals(Arrays.asList(0L, 1L, 0L, 0L), vals(info.get(56L), keys));
		// The overload with an extra leading argument of 7 gives material 55 the same map.
		assertEquals(info.get(55L), PlanScopeHelper.getMaterialInwareInfo(7L, 1L, Collections.singleton(55L)).get(55L));

		assertTrue(PlanScopeHelper.getMaterialInwareInfo(1L, Collections.emptySet()).isEmpty());
		// A null first argument still returns a map, with inwarehouse 0.
		assertEquals(0L, PlanScopeHelper.getDefInwareInfo(null, 55L, 1L).get("inwarehouse"));
		// 其他组织创建、共享给本组织的物料计划范围
		DynamicObject shared = obj("msplan_matplanscop", 612L, "status", "C", "enable", "1", "createorg", obj("bos_org", 2L),
				"material", obj("bd_material", 57L));
		row(shared, "entrymatplanscop", "planscope", obj("msplan_planscope", 610L), "start_useing", "1");
		save(shared);
		assertEquals(Arrays.asList(610L), PlanScopeHelper.getPlanScopes(1L, 57L));
	}

	@Test
	void ord11OrderFormDefaults() {
		DynamicObject order = obj("pom_mftorder", 130L, "org", org1, "entrustdept", org9);
		DynamicObject row0 = row(order, "treeentryentity", "supplyrule", "A", "location", null);
		DynamicObject row1 = row(order, "treeentryentity", "supplyrule", "A", "location", null);
		InMemoryDataModel model = new InMemoryDataModel(order);

		// For row index 1, the head gets receiving dept 1 and warehouse 30, and row 1 gets
		// location 31. Row 0's location stays 0.
		PlanScopeHelper.setInWarInfo(model, 1L, 55L, 1);
		assertEquals(Arrays.asList(1L, 30L, 31L, 0L), Arrays.asList(order.getLong("entryinwardept"), order.getLong("entrywarehouse"),
				row1.getLong("location"), row0.getLong("location")));
		// While the rows have rule "A", the result is the order org 1. After setDefSupplyRule sets
		// both rows to "C", it becomes entrustdept 9.
		assertEquals(1L, PlanScopeHelper.innerTypeOrgId(0, model));
		PlanScopeHelper.setDefSupplyRule(model);
		assertEquals(Arrays.asList("C", "C"), Arrays.asList(row0.getString("supplyrule"), row1.getString("supplyrule")));
		assertEquals(9L, PlanScopeHelper.innerTypeOrgId(0, model));

		// Without an entrustdept, setDefSupplyRule leaves row 0's rule at "A".
		order.set("entrustdept", null);
		row0.set("supplyrule", "A");
		PlanScopeHelper.setDefSupplyRule(model);
		assertEquals("A", row0.getString("supplyrule"));
	}

	@Test
	void ord12InnerAssistCheckAfterMaterialChange() {
		DynamicObject material = obj("bd_materialmftinfo", 27L, "masterid", named("bd_material", 57L, "M-57"));
		DynamicObject entry = newRow("pom_mftorder", 140L, "treeentryentity");
		entry.set("supplyrule", "C");
		DynamicObject plan = obj("mrp_materialplaninfo", 80L, "materialattr", "10050");
		// The plan map is keyed by the entrust org 9 and then by material master 57. With
		// attribute 10050, the inner-assist message is expected.
		Map<Long, Map<Object, DynamicObject>> planMap = Collections.singletonMap(9L, Collections.singletonMap(57L, plan));
		assertEquals("当前生产组织的物料（M-57），在委托组织（委托组织）物料计划信息的物料属性不等于内协件。",
				PlanScopeHelper.validateAfterMaterialChanged(entry, material, planMap, new HashMap<>(), org1, org9));

		DynamicObject network = obj("mrp_definitionsupply", 77L);
		row(network, "orgentry", "supplyorg", org1, "supplyrule", "C");
		save(network);
		// With attribute 10060 and a supply network whose org row names org 1 with rule "C",
		// validation returns an empty string.
		OrdData.set(plan, "materialattr", "10060", "supplynetwork", network);
		Map<Object, DynamicObject> networks = PlanScopeHelper.getSupplynetworkMap(Collections.singletonList(plan));
		assertEquals("", PlanScopeHelper.validateAfterMaterialChanged(entry, material, planMap, networks, org1, org9));

		// A null material skips the check and returns an empty string.
		assertEquals("", PlanScopeHelper.validateAfterMaterialChanged(entry, null, planMap, networks, org1, org9));
		// A null or empty plan list gives an empty network map.
		assertTrue(PlanScopeHelper.getSupplynetworkMap(null).isEmpty());
		assertTrue(PlanScopeHelper.getSupplynetworkMap(new ArrayList<>()).isEmpty());
	}

	@Test
	void ord13MftInfoOfCreatingOrgFirst() {
		DynamicObject m58 = named("bd_material", 58L, "M-58");
		// Material 58 has info 41 created by org 2 and info 40 created by org 3. Material 59 has
		// info 45 created by org 1.
		save(OrdData.set(mftInfo(41L, m58, 0L, 0L), "createorg", obj("bos_org", 2L)), OrdData.set(mftInfo(40L, m58, 0L, 0L), "createorg",
				obj("bos_org", 3L)), mftInfo(45L, named("bd_material", 59L, "M-59"), 0L, 0L));
		List<Long> masters = new ArrayList<>(Arrays.asList(58L, 59L));
		Map<Object, DynamicObject> infos = PlanScopeHelper.getMaterialMftInfos(masters, 1L, "bd_materialmftinfo", "masterid,createorg");
		assertEquals(2, infos.size());
		// Material 58 resolves to info 40 and material 59 to info 45.
		assertEquals(Arrays.asList(40L, 45L), Arrays.asList(infos.get(58L).getPkValue(), infos.get(59L).getPkValue()));
		// The passed list is changed: 59 is removed and 58 stays.
		assertEquals(Arrays.asList(58L), masters);

		// A null list, org id 0 or a blank entity name each return null. Copies are passed so that
		// masters is not modified.
		assertNull(PlanScopeHelper.getMaterialMftInfos(null, 1L, "bd_materialmftinfo", "masterid"));
		assertNull(PlanScopeHelper.getMaterialMftInfos(new ArrayList<>(masters), 0L, "bd_materialmftinfo", "masterid"));
		assertNull(PlanScopeHelper.getMaterialMftInfos(new ArrayList<>(masters), 1L, " ", "masterid"));
	}
}
