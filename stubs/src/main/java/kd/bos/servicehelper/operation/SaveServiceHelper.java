// Stand-in for the Kingdee platform's SaveServiceHelper: saves into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.ORMImpl;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] objs) {
		Object[] ids = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			ORMImpl.save(objs[i]);
			ids[i] = objs[i].getPkValue();
		}
		return ids;
	}

	/**
	 * The option is ignored here, and no validators or plug-ins run, unlike the platform's save
	 * operation.
	 */
	public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
		return OperationServiceHelper.executeOperate("save", entity, objs, option);
	}

	public static void update(DynamicObject obj) {
		ORMImpl.update(obj);
	}

	public static void update(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			ORMImpl.update(obj);
		}
	}
}
