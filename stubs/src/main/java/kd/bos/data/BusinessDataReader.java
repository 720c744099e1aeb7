// Stand-in for the Kingdee platform's BusinessDataReader: loads referenced records (by pk, of one type) from the store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMImpl;

public class BusinessDataReader {

	/** The stored records of the type's entity with these pks (unknown pks are left out). */
	public static DynamicObject[] loadRefence(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> found = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = ORMImpl.load(type.getName(), pk);
			if (obj != null) {
				found.add(obj);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}
}
