// Stand-in for the Kingdee platform's OrgQueryHelper: not written yet (compile only).
package kd.bos.ext.mmc.business.query.helper;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgQueryHelper {
	public static Map<Object, DynamicObject> getOrgBySet(Set<Long> ids) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
