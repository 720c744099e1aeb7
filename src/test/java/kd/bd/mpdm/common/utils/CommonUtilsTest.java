/*
 * Checks small shared helpers. These are CommonUtils' null and equality predicates,
 * BasicsRelationGainUtil's lookup of entity keys by production domain from a saved
 * mpdm_basicsrelation record, and PomDyObjUtil's id extraction. The material helper builds an
 * unsaved bd_material that holds only an id.
 */
package kd.bd.mpdm.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.basicsrelation.BasicsRelationGainUtil;
import kd.bd.mpdm.common.mftorder.utils.PomDyObjUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CommonUtilsTest {

	private static DynamicObject material(long id) {
		DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bd_material");
		m.set("id", id);
		return m;
	}

	@Test
	void msc1NullAndEqualityPredicates() {
		// An empty string and an empty map count as null, but the number 0 does not.
		assertTrue(CommonUtils.isNull(""));
		assertTrue(CommonUtils.isNull(Collections.emptyMap()));
		assertFalse(CommonUtils.isNull(0));
		// Two separate objects that both have id 5 are equal, while comparing with null is not.
		assertTrue(CommonUtils.isEqualsDynamicObject(material(5L), material(5L)));
		assertFalse(CommonUtils.isEqualsDynamicObject(material(5L), null));
		// null and "" count as equal strings.
		assertTrue(CommonUtils.isEqualsString(null, ""));
		assertFalse(CommonUtils.isEqualsBoolean(true, false));
	}

	@Test
	void msc17EntityKeyPerProductionDomain() {
		// Domain "A" maps key "mftorder" to pom_mftorder and key "mftstock" to pom_mftstock,
		// giving two keys in total.
		DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("mpdm_basicsrelation");
		relation.set("productiondomain", "A");
		DynamicObject order = relation.getDynamicObjectCollection("entryentity").addNew();
		order.set("key", "mftorder");
		order.set("entitykey", "pom_mftorder");
		DynamicObject stock = relation.getDynamicObjectCollection("entryentity").addNew();
		stock.set("key", "mftstock");
		stock.set("entitykey", "pom_mftstock");
		SaveServiceHelper.save(new DynamicObject[] { relation });
		assertEquals("pom_mftorder", BasicsRelationGainUtil.getEntityKeyByDomain("A", "mftorder"));
		assertEquals(2, BasicsRelationGainUtil.getEntityKeysByDomain("A").size());
		// An unknown key in a known domain gives "", and an unknown domain gives an empty
		// collection.
		assertEquals("", BasicsRelationGainUtil.getEntityKeyByDomain("A", "none"));
		assertTrue(BasicsRelationGainUtil.getEntityKeysByDomain("Z").isEmpty());
	}

	@Test
	void msc19IdOfBasedataValue() {
		// A data object gives its primary key, while a plain string or null gives null. Both 0 and
		// null count as empty ids.
		assertEquals(5L, PomDyObjUtil.getDyObjId(material(5L)));
		assertNull(PomDyObjUtil.getDyObjId("x"));
		assertNull(PomDyObjUtil.getDyObjId(null));
		assertTrue(PomDyObjUtil.isEmptyId(0L));
		assertTrue(PomDyObjUtil.isEmptyId(null));
		assertTrue(PomDyObjUtil.isNotEmptyId(3L));
	}
}
