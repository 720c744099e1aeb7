/*
 * Checks WorkCardUtils. It finds the job card types whose work-type control references a given
 * form, and it builds a work card's unique key from its fields. The obj helper builds an unsaved
 * object with the given id.
 */
package kd.bd.mpdm.common.wordcard.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WorkCardUtilsTest {

	private static DynamicObject obj(String entity, Object id) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		o.set("id", id);
		return o;
	}

	@Test
	void msc12WorkCardTypeFromEntity() {
		DynamicObject form = obj("bos_entityobject", "pom_mftorder");
		DynamicObject ctrl = obj("mpdm_worktypectrl", 1L);
		ctrl.getDynamicObjectCollection("entryentity").addNew().set("basedata", form);
		DynamicObject other = obj("mpdm_worktypectrl", 2L);
		other.getDynamicObjectCollection("entryentity").addNew().set("basedata", obj("bos_entityobject", "pom_mftstock"));
		DynamicObject cardType = obj("mpdm_jobcardtype", 31L);
		cardType.set("worktypectrl", ctrl);
		DynamicObject otherType = obj("mpdm_jobcardtype", 32L);
		otherType.set("worktypectrl", other);
		// Type 31 links through control 1 to pom_mftorder, while type 32 links through control 2
		// to pom_mftstock, so only 31 is expected.
		SaveServiceHelper.save(new DynamicObject[] { form, ctrl, other, cardType, otherType });

		assertEquals(Collections.singleton(31L), WorkCardUtils.getWorkCardTypeFromEntity("pom_mftorder"));
		// An empty entity key gives an empty set.
		assertTrue(WorkCardUtils.getWorkCardTypeFromEntity("").isEmpty());
	}

	@Test
	void msc13UniqueKey() {
		DynamicObject card = BusinessDataServiceHelper.newDynamicObject("mpdm_workcard");
		card.set("cardtype", obj("mpdm_jobcardtype", 5L));
		card.set("customer", null);
		card.set("cardversion", "V1");
		card.set("cardnum", "N1");
		card.set("material", obj("bd_material", 8L));
		card.set("materialtype", null);
		card.set("cardnumid", "X");
		card.set("zone", obj("mpdm_zone", 3L));
		card.set("cardhourtype", "H");
		// The fields are joined with "@@", and null references become 0. The order is card type 5,
		// customer 0, version, number, material 8, material type 0, cardnumid, zone 3 and hour
		// type. "C" uses all nine parts, while "A" stops after cardnumid at seven.
		assertEquals("5@@0@@V1@@N1@@8@@0@@X@@3@@H", WorkCardUtils.getUniqueKey(card, "C"));
		assertEquals("5@@0@@V1@@N1@@8@@0@@X", WorkCardUtils.getUniqueKey(card, "A"));
	}
}
