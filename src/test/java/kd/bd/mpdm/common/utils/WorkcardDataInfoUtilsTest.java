/*
 * Checks WorkcardDataInfoUtils against mpdm_worktypectrl record 1, which is seeded once. Its rule
 * rows for the pom_mftorder form make qty must-input, hide remark, and include one row with a
 * blank field. The tests read the hidden and must-input sets, apply the rules to an in-memory
 * view, add field keys to a prepare-properties event, sum hours per key, and find a row's process
 * sequence.
 */
package kd.bd.mpdm.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.InMemoryDataModel;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.form.InMemoryFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WorkcardDataInfoUtilsTest {

	/**
	 * Shared unsaved order built in seed; msc8 wraps it in a model and view.
	 */
	private static DynamicObject order;

	@BeforeAll
	static void seed() {
		order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
		order.set("remark", "");
		order.getDynamicObjectCollection("treeentryentity").addNew().set("qty", BigDecimal.ONE);
		// The entity object's id ties the rule entry to the pom_mftorder form.
		DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		form.set("id", "pom_mftorder");
		DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("mpdm_worktypectrl");
		ctrl.set("id", 1L);
		DynamicObject entry = ctrl.getDynamicObjectCollection("entryentity").addNew();
		entry.set("basedata", form);
		DynamicObjectCollection sub = entry.getDynamicObjectCollection("subentryentity");
		rule(sub, "treeentryentity.qty", "数量", true, false);
		rule(sub, "remark", "备注", false, true);
		// No result contains this blank-field rule, so rows without a field are skipped.
		rule(sub, "", "空", false, false);
		SaveServiceHelper.save(new DynamicObject[] { form, ctrl });
	}

	private static void rule(DynamicObjectCollection sub, String field, String name, boolean mustinput, boolean ishide) {
		DynamicObject row = sub.addNew();
		row.set("field", field);
		row.set("fieldname", name);
		row.set("mustinput", mustinput);
		row.set("ishide", ishide);
	}

	private static Set<String> set(String s) {
		return Collections.singleton(s);
	}

	@Test
	void msc7FieldRules() {
		Set<Long> ids = Collections.singleton(1L);
		assertEquals(set("remark"), WorkcardDataInfoUtils.getHiddlenField(1L, "pom_mftorder"));
		Map<String, String> must = Collections.singletonMap("treeentryentity.qty", "数量");
		assertEquals(must, WorkcardDataInfoUtils.getMustInputField(1L, "pom_mftorder"));
		// Same must-input map, keyed by control id for each id in the set.
		assertEquals(Collections.singletonMap(1L, must), WorkcardDataInfoUtils.getMustInputSetField(ids, "pom_mftorder"));
		Map<String, Set<String>> rules = new HashMap<>();
		rules.put("1", set("treeentryentity.qty"));
		rules.put("2", set("remark"));
		rules.put("3", set("remark"));
		rules.put("4", set("treeentryentity.qty"));
		// Keyed by the control id as a string. Qty appears under categories "1" and "4", and
		// remark under "2" and "3".
		assertEquals(Collections.singletonMap("1", rules), WorkcardDataInfoUtils.getWorktypectrlField(ids, "pom_mftorder"));
	}

	@Test
	void msc8ShowDataWithCardType() {
		InMemoryDataModel model = new InMemoryDataModel(order);
		InMemoryFormView view = new InMemoryFormView(model);
		WorkcardDataInfoUtils.showDataWithCardType(model, view, 1L, "pom_mftorder");
		// Control 99 has no record, so the second call leaves the state the first one set. Qty
		// ends must-input and visible; remark ends hidden and not must-input.
		WorkcardDataInfoUtils.showDataWithCardType(model, view, 99L, "pom_mftorder");
		FieldEdit qty = (FieldEdit) view.getControl("qty");
		FieldEdit remark = (FieldEdit) view.getControl("remark");
		assertTrue(qty.isMustInput() && qty.isVisible());
		assertFalse(remark.isMustInput() || remark.isVisible());
	}

	@Test
	void msc9PreparePropertyFieldKeys() {
		// bos_billtypecontrol record naming the entry field qty. The prepared key comes back
		// prefixed with its entry: "treeentryentity.qty".
		DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bos_billtypecontrol");
		info.set("entitynumber", "pom_mftorder");
		info.set("field", "qty");
		info.set("fieldname", "数量");
		info.set("mustinput", true);
		SaveServiceHelper.save(new DynamicObject[] { info });
		PreparePropertysEventArgs e = new PreparePropertysEventArgs();
		WorkcardDataInfoUtils.setPreparePropertyFieldKeys(e, "pom_mftorder");
		assertEquals(Collections.singletonList("treeentryentity.qty"), e.getFieldKeys());
	}

	@Test
	void msc10PageHour() {
		Map<Long, BigDecimal> hours = new HashMap<>();
		// Adds to the existing value per key: 2.5 + 2.5 = 5.0. The scale of 1 matters because
		// BigDecimal.equals compares scale.
		WorkcardDataInfoUtils.getPageHour(hours, 7L, new BigDecimal("2.5"));
		WorkcardDataInfoUtils.getPageHour(hours, 7L, new BigDecimal("2.5"));
		assertEquals(Collections.singletonMap(7L, new BigDecimal("5.0")), hours);
	}

	@Test
	void msc11EntryProcessseq() {
		DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("pom_mftorder").getDynamicObjectCollection("pageentry");
		DynamicObject row = rows.addNew();
		row.set("pageversionid", 7L);
		row.set("processseq", "2");
		// A row with pageversionid 7 gives its own "2". An unknown id 8 falls back to "1".
		assertEquals("2", WorkcardDataInfoUtils.getEntryProcessseq(rows, 7L));
		assertEquals("1", WorkcardDataInfoUtils.getEntryProcessseq(rows, 8L));
	}
}
