/*
 * Checks ControlUtil's form helpers against InMemoryDataModel and InMemoryFormView, which record
 * updated views, shown forms and control metadata for the assertions. The bill helper builds an
 * unsaved pom_mftorder with two rows, each with qty 7 and a material. The tests cover writing old
 * values without marking the model dirty, must-input flags and empty tips, opening a modal form,
 * resolving an entity type, and clearing entry biz-changed flags.
 */
package kd.bd.mpdm.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.InMemoryDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.InMemoryFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ControlUtilTest {

	/** A pom_mftorder bill with two treeentryentity rows {qty 7, material}. */
	private static DynamicObject bill() {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
		bill.set("remark", "");
		// Rows 11 and 12 get materials 110 and 120.
		for (long id = 11; id <= 12; id++) {
			DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
			material.set("id", id * 10);
			DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").addNew();
			row.set("id", id);
			row.set("qty", new BigDecimal(7));
			row.set("material", material);
		}
		return bill;
	}

	@Test
	void msc2SetOldValue() {
		DynamicObject bill = bill();
		InMemoryDataModel model = new InMemoryDataModel(bill);
		InMemoryFormView view = new InMemoryFormView(model);
		DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").get(0);
		// Writes 5 into row 0 and refreshes view "qty". The indexed overload writes 6 into row 1
		// and refreshes "qty#1". A null row writes nothing, so row 0 keeps 5 rather than 9, but
		// view "qty" is still refreshed.
		ControlUtil.setOldValue(view, model, row, "qty", new BigDecimal(5));
		ControlUtil.setOldValue(view, model, bill.getDynamicObjectCollection("treeentryentity").get(1), "qty", new BigDecimal(6), 1);
		ControlUtil.setOldValue(view, model, null, "qty", new BigDecimal(9));
		assertEquals(new BigDecimal(5), row.getBigDecimal("qty"));
		assertEquals(new BigDecimal(6), bill.getDynamicObjectCollection("treeentryentity").get(1).getBigDecimal("qty"));
		assertEquals(Arrays.asList("qty", "qty#1", "qty"), view.getUpdatedViews());
		// The values are written without marking the model as changed.
		assertFalse(model.isDataChanged());
	}

	@Test
	void msc3ControlMustInput() {
		InMemoryFormView view = new InMemoryFormView(new InMemoryDataModel(bill()));
		// The overloads set must-input on an entry field, and with index 0 on the header remark.
		// An unknown field is ignored without an exception.
		ControlUtil.setControlMustInput(view, "qty", "请输入数量", true);
		ControlUtil.setControlMustInput(view, "remark", "请输入备注", true, 0);
		ControlUtil.setControlMustInput(view, "nosuchfield", "x", true);
		assertTrue(((FieldEdit) view.getControl("qty")).isMustInput());
		assertTrue(((FieldEdit) view.getControl("remark")).isMustInput());
		// The tip text is stored as metadata in the shape item → emptytip. The unknown field gets
		// none.
		assertEquals(Collections.singletonMap("item", Collections.singletonMap("emptytip", "请输入数量")), view.getControlMetadata("qty"));
		assertNull(view.getControlMetadata("nosuchfield"));
	}

	@Test
	void msc4ShowEntityFieldForm() {
		InMemoryFormView view = new InMemoryFormView(new InMemoryDataModel(bill()));
		// An empty plugin whose identity is checked against the close callback.
		IFormPlugin plugin = new IFormPlugin() {
		};
		// The node is serialized as JSON into the custom parameter named "treenode". The form
		// opens modally, and callback "cb" is bound to the given plugin.
		ControlUtil.showEntityFieldForm(new TreeNode("", "pom_mftorder", "生产工单"), "F1", "treenode", "cb", view, plugin);
		assertEquals(1, view.getShownForms().size());
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("F1", shown.getFormId());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		assertEquals("cb", shown.getCloseCallBack().getActionId());
		assertSame(plugin, shown.getCloseCallBack().getPlugin());
		assertTrue(((String) shown.getCustomParams().get("treenode")).contains("\"id\":\"pom_mftorder\""));
	}

	@Test
	void msc5MainEntityType() {
		// The entity object's id is the entity key. The call returns the same cached type
		// instance, and null for a null input.
		DynamicObject entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		entityObject.set("id", "pom_mftorder");
		assertSame(EntityMetadataCache.getDataEntityType("pom_mftorder"), ControlUtil.getMainEntityType(entityObject));
		assertNull(ControlUtil.getMainEntityType(null));
	}

	@Test
	void msc6EntryFieldBizChanged() {
		DynamicObject bill = bill();
		// material_id is flagged as well, although only "material" appears in the field list. The
		// final loop expects it cleared too.
		String[] names = { "qty", "material", "material_id" };
		for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
			for (String name : names) {
				row.getDataEntityState().setBizChanged(row.getDataEntityType().getProperties().get(name).getOrdinal(), true);
			}
		}
		List<String> fields = Arrays.asList("qty", "material", "nosuchfield");
		// An empty entry key or a null bill changes nothing, as the still-set qty flag below
		// shows.
		ControlUtil.setEntryFieldBizChanged(bill, "", fields);
		ControlUtil.setEntryFieldBizChanged(null, "treeentryentity", fields);
		DynamicObject first = bill.getDynamicObjectCollection("treeentryentity").get(0);
		assertTrue(first.getDataEntityState().isBizChanged(first.getDataEntityType().getProperties().get("qty").getOrdinal()));
		// Clears the flags on every row for the listed fields, including material's _id companion.
		// The unknown field is ignored.
		ControlUtil.setEntryFieldBizChanged(bill, "treeentryentity", fields);
		for (DynamicObject row : bill.getDynamicObjectCollection("treeentryentity")) {
			IDataEntityType type = row.getDataEntityType();
			for (String name : names) {
				assertFalse(row.getDataEntityState().isBizChanged(type.getProperties().get(name).getOrdinal()));
			}
		}
	}
}
