// Stand-in for the MMC extension's OrgQueryHelper: orgs (bos_org) by id, each with a non-null "fisaccounting".
package kd.bos.ext.mmc.business.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgQueryHelper {

	public static Map<Object, DynamicObject> getOrgBySet(Set<Long> ids) {
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bos_org");
		for (DynamicObject org : orgs.values()) {
			if (org.get("fisaccounting") == null) {
				org.set("fisaccounting", Boolean.FALSE);
			}
		}
		return orgs;
	}
}
