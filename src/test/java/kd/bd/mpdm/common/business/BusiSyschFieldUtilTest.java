/*
 * Covers BusiSyschFieldUtil, which mirrors values from source fields into target fields on a form
 * view, for head fields and per entry row. It also tests the helpers that check whether a bill is
 * new and which basedata ids are already saved. Each view wraps an in-memory data model around the
 * test's own bill, so assertions read that bill object directly after each call. record() builds
 * an object with a chosen id and saves it only when asked, which separates saved ids from unsaved
 * ones.
 */
package kd.bd.mpdm.common.business;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.InMemoryDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.InMemoryFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BusiSyschFieldUtilTest {

	private static DynamicObject record(String entity, long id, boolean save) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		if (save) {
			SaveServiceHelper.save(new DynamicObject[] { obj });
		}
		return obj;
	}

	private static IFormView view(DynamicObject bill) {
		return new InMemoryFormView(new InMemoryDataModel(bill));
	}

	@Test
	void msc14IsNewCreate() {
		record("pom_mftorder", 10L, true);
		// Only a non-zero id that is already saved counts as not new. Id 0 and the unsaved id 11
		// both report new.
		assertFalse(BusiSyschFieldUtil.isNewCreate(view(record("pom_mftorder", 10L, false))));
		assertTrue(BusiSyschFieldUtil.isNewCreate(view(record("pom_mftorder", 0L, false))));
		assertTrue(BusiSyschFieldUtil.isNewCreate(view(record("pom_mftorder", 11L, false))));
	}

	@Test
	void msc15KeepsExistingIds() {
		DynamicObject mat7 = record("bd_material", 7L, true);
		// A saved id is returned as is, and an unsaved id gives 0. Both the Long and the
		// DynamicObject forms are covered, and null or 0 also give 0.
		assertEquals(7L, BusiSyschFieldUtil.getSysField("bd_material", 7L));
		assertEquals(0L, BusiSyschFieldUtil.getSysField("bd_material", 9L));
		assertEquals(7L, BusiSyschFieldUtil.getSysField("bd_material", mat7));
		assertEquals(0L, BusiSyschFieldUtil.getSysField("bd_material", (Long) null));
		assertEquals(0L, BusiSyschFieldUtil.getSysField("bd_material", 0L));
		DynamicObjectCollection mats = BusinessDataServiceHelper.newDynamicObject("test_bill").getDynamicObjectCollection("mats");
		// Both an empty collection and null yield an empty array.
		assertArrayEquals(new Long[0], BusiSyschFieldUtil.getExistentPksFromSrcDObjColl("bd_material", mats));
		assertArrayEquals(new Long[0], BusiSyschFieldUtil.getExistentPksFromSrcDObjColl("bd_material", null));
		mats.addNew().set("fbasedataid", mat7);
		mats.addNew().set("fbasedataid", record("bd_material", 8L, false));
		// Only saved material 7 is returned; the unsaved 8 is dropped.
		assertArrayEquals(new Long[] { 7L }, BusiSyschFieldUtil.getExistentPksFromSrcDObjColl("bd_material", mats));
	}

	@Test
	void msc16MirrorsHeadAndEntryFields() {
		DynamicObject org1 = record("bos_org", 1L, true);
		DynamicObject mat7 = record("bd_material", 17L, true);
		DynamicObject mat8 = record("bd_material", 18L, false);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_bill");
		bill.set("org", org1);
		// settleorg starts as saved org 2, so the sync is expected to overwrite it.
		bill.set("settleorg", record("bos_org", 2L, true));
		bill.set("remark", "abc");
		DynamicObjectCollection mats = bill.getDynamicObjectCollection("mats");
		mats.addNew().set("fbasedataid", mat7);
		mats.addNew().set("fbasedataid", mat8);
		bill.set("mats", mats);
		DynamicObjectCollection mats2 = bill.getDynamicObjectCollection("mats2");
		mats2.addNew().set("fbasedataid", mat8);
		bill.set("mats2", mats2);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
		rows.addNew().set("material", mat7);
		rows.addNew().set("material", mat8);
		rows.get(1).set("material2", mat7);
		// settleorg_id is flagged as biz-changed so the test can show that afterBindSetValue
		// clears the flag after writing.
		int settleorgId = bill.getDynamicObjectType().getProperty("settleorg_id").getOrdinal();
		bill.getDataEntityState().setBizChanged(settleorgId, true);
		IFormView view = view(bill);
		Map<String, String> fieldMap = new HashMap<>();
		fieldMap.put("org", "settleorg");
		fieldMap.put("remark", "remark2");
		fieldMap.put("mats", "mats2");
		Map<String, List<Tuple<String, String>>> entryMap = Collections.singletonMap("billentry",
				Arrays.asList(new Tuple<>("material", "material2")));

		// On the head, org is copied into settleorg and remark into remark2. mats2 switches from
		// material 18 to 17, the only saved entry of mats. On the entries, row 0's material2 gets
		// 17, and row 1's material2 is cleared because its material, 18, is unsaved. The source
		// fields keep their values.
		BusiSyschFieldUtil.afterBindSetValue(view, fieldMap, entryMap);
		assertEquals(1L, bill.getLong("settleorg_id"));
		assertEquals("abc", bill.getString("remark2"));
		assertEquals(1, bill.getDynamicObjectCollection("mats2").size());
		assertEquals(mat7, bill.getDynamicObjectCollection("mats2").get(0).get("fbasedataid"));
		assertFalse(bill.getDataEntityState().isBizChanged(settleorgId));
		assertEquals(17L, rows.get(0).getLong("material2_id"));
		assertNull(rows.get(1).get("material2"));
		assertEquals(17L, rows.get(0).getLong("material_id"));
		assertEquals(mat8, rows.get(1).get("material"));

		rows.get(1).set("material2", mat7);
		// material2 on row 1 is set again, and then a material change event for row 1 is raised.
		ChangeData[] changes = { new ChangeData(1, mat7, mat8) };
		PropertyChangedArgs e = new PropertyChangedArgs(view.getModel().getDataEntityType().findProperty("material"), changes);
		// propertyChanged clears row 1's material2 again, matching what afterBindSetValue gave for
		// that row.
		BusiSyschFieldUtil.propertyChanged(e, view, null, entryMap);
		assertNull(rows.get(1).get("material2"));

		// A null head map and an empty entry map change nothing. An empty source name leaves
		// remark2 as it was, but an unknown source name sets settleorg to null.
		BusiSyschFieldUtil.setValue(view, null, Collections.emptyMap());
		BusiSyschFieldUtil.setSingleValue(view, "", "remark2");
		assertEquals("abc", bill.getString("remark2"));
		BusiSyschFieldUtil.setSingleValue(view, "nosuch", "settleorg");
		assertNull(bill.get("settleorg"));
	}
}
