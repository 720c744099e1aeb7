/*
 * Tests two model-type tree utilities on seeded trees. Engine models have three levels: modelone,
 * modeltwo and modeltrd. Maintenance models add modelmpdone between modelone and modeltwo. A
 * node's id is its level code followed by its name, such as "modeltwo7B", and pnodeid holds the
 * parent's id in that form. The tests check that insert rejects a name already placed under
 * another parent, and that getParents, getChildSet and getChilds walk the stored tree. getSelects
 * merges comma field lists.
 */
package kd.bd.mpdm.common.modeltype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.modeltype.utils.EngineTypeInsertDeleteTreeCheckUtil;
import kd.bd.mpdm.common.modeltype.utils.MrTypeInsertDeleteTreeCheckUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ModelTypeTreeTest {

	@BeforeAll
	static void seed() {
		// Top-level nodes have an empty pnodeid.
		node("mpdm_engineequipmodel", "modelone", "CFM56", "");
		node("mpdm_engineequipmodel", "modeltwo", "7B", "modeloneCFM56");
		node("mpdm_engineequipmodel", "modeltrd", "7B26", "modeltwo7B");
		node("mpdm_engineequipmodel", "modeltrd", "7B27", "modeltwo7B");
		node("mpdm_maintenequipmodel", "modelone", "A320", "");
		node("mpdm_maintenequipmodel", "modelmpdone", "A320MPD", "modeloneA320");
		node("mpdm_maintenequipmodel", "modeltwo", "A320-200", "modelmpdoneA320MPD");
		node("mpdm_maintenequipmodel", "modeltwo", "A320-100", "modelmpdoneA320MPD");
	}

	/**
	 * Saves a group whose number is the level code, then a model that points to that group and to
	 * its parent id.
	 */
	private static void node(String entity, String level, String name, String pnodeid) {
		DynamicObject group = BusinessDataServiceHelper.newDynamicObject(entity + "_group");
		group.set("number", level);
		SaveServiceHelper.save(new DynamicObject[] { group });
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject(entity);
		model.set("name", name);
		model.set("group", group);
		model.set("pnodeid", pnodeid);
		SaveServiceHelper.save(new DynamicObject[] { model });
	}

	/**
	 * Takes alternating key and value arguments, so it needs an even count. An odd count fails on
	 * kv[i + 1].
	 */
	private static HashMap<String, String> levels(String... kv) {
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}

	@Test
	void tre1EngineInsertRejectsLevelUnderAnotherParent() {
		List<String> errors = new ArrayList<>();
		// 7B already exists under CFM56, so placing it under LEAP fails. The error is the level
		// label "型号L2" plus the name.
		assertFalse(EngineTypeInsertDeleteTreeCheckUtil.insert(levels("modelone", "LEAP", "modeltwo", "7B", "modeltrd", ""), errors));
		assertEquals(Arrays.asList("型号L2：7B"), errors);
		// CFM56 with a new 7C passes, and the empty third level adds nothing to check.
		assertTrue(EngineTypeInsertDeleteTreeCheckUtil.insert(levels("modelone", "CFM56", "modeltwo", "7C", "modeltrd", ""), new ArrayList<>()));
	}

	@Test
	void tre2EngineTreeNavigation() {
		// The result maps each ancestor's level code to its node id. A node that doesn't exist
		// gives an empty map.
		assertEquals(levels("modeltwo", "modeltwo7B", "modelone", "modeloneCFM56"),
				EngineTypeInsertDeleteTreeCheckUtil.getParents("modeltrd7B26"));
		// Only the direct child is returned: the 7B26 and 7B27 grandchildren are left out.
		assertEquals(new HashSet<>(Arrays.asList("modeltwo7B")),
				new HashSet<>(EngineTypeInsertDeleteTreeCheckUtil.getChildSet("modeloneCFM56")));
		assertTrue(EngineTypeInsertDeleteTreeCheckUtil.getParents("modeltrdNONE").isEmpty());
		// 同一层级的两个子节点都返回
		assertEquals(levels("modeltrd", "modeltrd7B26,modeltrd7B27"), EngineTypeInsertDeleteTreeCheckUtil.getChilds("modeltwo7B"));
	}

	@Test
	void tre3MaintenanceInsertChecksMpdLevelParent() {
		List<String> errors = new ArrayList<>();
		// A320MPD already sits under A320, so placing it under A330 fails with the label
		// "型号L1-MPD".
		assertFalse(MrTypeInsertDeleteTreeCheckUtil.insert(levels("modelone", "A330", "modelmpdone", "A320MPD", "modeltwo", "", "modeltrd", ""), errors));
		assertEquals(Arrays.asList("型号L1-MPD：A320MPD"), errors);
		// The full existing path A320 > A320MPD > A320-200 passes, and so does the new
		// fourth-level name "X".
		assertTrue(MrTypeInsertDeleteTreeCheckUtil.insert(levels("modelone", "A320", "modelmpdone", "A320MPD", "modeltwo", "A320-200", "modeltrd", "X"), new ArrayList<>()));
	}

	@Test
	void tre3EmptyTopLevelGivesNoConflict() {
		// an empty L1 is no parent: an existing MPD level under A320 is no conflict
		assertTrue(MrTypeInsertDeleteTreeCheckUtil.insert(levels("modelone", "", "modelmpdone", "A320MPD", "modeltwo", "", "modeltrd", ""), new ArrayList<>()));
	}

	@Test
	void tre4MaintenanceTreeNavigation() {
		// For a second-level node, the parents include both the MPD level and the top level.
		assertEquals(levels("modelmpdone", "modelmpdoneA320MPD", "modelone", "modeloneA320"),
				MrTypeInsertDeleteTreeCheckUtil.getParents("modeltwoA320-200"));
		assertTrue(MrTypeInsertDeleteTreeCheckUtil.getParents("modeltwoNONE").isEmpty());
		assertEquals(levels("modeltwo", "modeltwoA320-200,modeltwoA320-100"), MrTypeInsertDeleteTreeCheckUtil.getChilds("modelmpdoneA320MPD"));
	}

	@Test
	void tre5MergesFieldLists() {
		// A null argument is skipped and the duplicate "name" appears once. Order is not asserted,
		// so the fields are compared as sets. With no arguments the result is null.
		assertEquals(new HashSet<>(Arrays.asList("id", "name", "number")),
				new HashSet<>(Arrays.asList(EngineTypeInsertDeleteTreeCheckUtil.getSelects("id,name", null, "name,number").split(","))));
		assertEquals(new HashSet<>(Arrays.asList("a", "b")),
				new HashSet<>(Arrays.asList(MrTypeInsertDeleteTreeCheckUtil.getSelects("a", "b").split(","))));
		assertNull(MrTypeInsertDeleteTreeCheckUtil.getSelects());
	}
}
