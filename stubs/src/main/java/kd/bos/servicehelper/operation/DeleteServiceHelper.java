// Stand-in for the Kingdee platform's DeleteServiceHelper: removes matching bills from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static int delete(String entity, QFilter[] filters) {
		int count = 0;
		for (DynamicObject bill : ORMImpl.load(entity, filters, null)) {
			if (ORMImpl.delete(entity, bill.getPkValue())) {
				count++;
			}
		}
		return count;
	}
}
