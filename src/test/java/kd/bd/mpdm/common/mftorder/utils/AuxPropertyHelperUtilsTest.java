/*
 * Seeds flexible auxiliary-property records and checks how AuxPropertyHelperUtils turns an
 * auxiliary-property id into "name:value" text. The test adds a text property and then a base-data
 * property under the same id 100. It ends by probing an unknown id and an empty set.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AuxPropertyHelperUtilsTest {

	/**
	 * Builds the entity from alternating field-name and value arguments and saves it at once; kv
	 * needs an even length, since an odd trailing name would read past the array's end.
	 */
	private static DynamicObject record(String entity, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	@Test
	void msc18AuxPropertyText() {
		record("bd_flexauxprop_txt", "hg", 100L, "auxproptype", "f1", "auxpropval", "Red");
		record("bd_auxproperty", "flexfield", "f1", "valuetype", "3", "name", "Color", "valuesource", "");
		// A row of value type "3" prints its stored value as is, giving "Color:Red".
		assertEquals(Collections.singletonMap(100L, "Color:Red"), AuxPropertyHelperUtils.getAuxPropertyStringByIds(Collections.singleton(100L)));

		record("bd_flexauxprop_bd", "hg", 100L, "auxproptype", "f2", "auxpropval", "55");
		// Value type "1" treats the value as a base-data id: valuesource names a form whose
		// metadata gives the entity, so "55" resolves to bd_brand row 55 and prints "Brand:ACME".
		record("bd_auxproperty", "flexfield", "f2", "valuetype", "1", "name", "Brand", "valuesource", "bd_brand");
		record("bos_formmeta", "number", "bd_brand", "entityid", "bd_brand");
		record("bd_brand", "id", 55L, "name", "ACME");
		String text = AuxPropertyHelperUtils.getAuxPropertyStringByIds(Collections.singleton(100L)).get(100L);
		// Parts are joined by ";" in no asserted order, so both sides are compared as sets.
		assertEquals(new HashSet<>(Arrays.asList("Color:Red", "Brand:ACME")), new HashSet<>(Arrays.asList(text.split(";"))));

		Map<Long, String> none = AuxPropertyHelperUtils.getAuxPropertyStringByIds(Collections.singleton(999L));
		assertTrue(none.isEmpty() && AuxPropertyHelperUtils.getAuxPropertyStringByIds(Collections.emptySet()).isEmpty());
	}
}
