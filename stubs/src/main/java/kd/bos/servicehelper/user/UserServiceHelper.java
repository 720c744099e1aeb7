// Stand-in for the Kingdee platform's UserServiceHelper: the current user from the store's bos_user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;

public class UserServiceHelper {

	/**
	 * The field list is ignored here, so the whole stored user comes back rather than only the
	 * listed fields.
	 */
	public static DynamicObject getCurrentUser(String fields) {
		return ORMImpl.load("bos_user", getCurrentUserId());
	}

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
