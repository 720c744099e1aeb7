// Stand-in for the MMC extension's BillTypeQueryHelper: the default bill type ("bos_billtype" with billformid =
// the entity and isdefault) of an entity, else its first bill type, else null.
package kd.bos.ext.mmc.business.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;

public class BillTypeQueryHelper {

	public static DynamicObject getBillTypesCache(String entity) {
		DynamicObject first = null;
		for (DynamicObject billType : ORMImpl.loadAll("bos_billtype")) {
			if (entity.equals(billType.getString("billformid"))) {
				if (billType.getBoolean("isdefault")) {
					return billType;
				}
				first = first == null ? billType : first;
			}
		}
		return first;
	}
}
