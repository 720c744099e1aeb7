package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 订单类测试的造数：按平台接口新建、保存 */
final class OrdData {

	private OrdData() {
	}

	static DynamicObject obj(String entity, long id) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		return obj;
	}

	/** 已保存的基础资料，编码与名称相同 */
	static DynamicObject saved(String entity, long id, String number) {
		DynamicObject obj = obj(entity, id);
		obj.set("number", number);
		obj.set("name", number);
		save(obj);
		return obj;
	}

	static void save(DynamicObject... objs) {
		SaveServiceHelper.save(objs);
	}

	static DynamicObject load(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	/** 单据第一条分录 */
	static DynamicObject row0(String entity, long id, String entryKey) {
		return load(entity, id).getDynamicObjectCollection(entryKey).get(0);
	}
}
