/*
 * Builds and persists records for the order tests through the platform's business-data service.
 * obj creates a new object with an id and then applies alternating field/value pairs, set applies
 * such pairs to an existing object, and row applies them to a freshly added entry row. saved and
 * named create an object and save it, and load and row0 read records back by id. vals collects map
 * values in key order so that several values can be checked with one assertion.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 订单类测试的造数：按平台接口新建、赋值、保存 */
final class OrdData {

	private OrdData() {
	}

	/** 新对象：id，再按“字段, 值”成对赋值 */
	static DynamicObject obj(String entity, long id, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		return set(obj, kv);
	}

	static DynamicObject set(DynamicObject obj, Object... kv) {
		// Pairs are read two at a time, so an odd-length kv makes kv[i + 1] go out of bounds.
		// Every key must be a String, or the cast fails.
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		return obj;
	}

	/** 新增一行分录并赋值 */
	static DynamicObject row(DynamicObject bill, String entryKey, Object... kv) {
		return set(bill.getDynamicObjectCollection(entryKey).addNew(), kv);
	}

	static DynamicObject saved(String entity, long id, Object... kv) {
		DynamicObject obj = obj(entity, id, kv);
		save(obj);
		return obj;
	}

	/** 已保存的基础资料，编码与名称相同 */
	static DynamicObject named(String entity, long id, String number) {
		return saved(entity, id, "number", number, "name", number);
	}

	static void save(DynamicObject... objs) {
		SaveServiceHelper.save(objs);
	}

	static DynamicObject load(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	/** 单据第一条分录 */
	static DynamicObject row0(String entity, long id, String entryKey) {
		// get(0) fails when the loaded bill has no rows under entryKey.
		return load(entity, id).getDynamicObjectCollection(entryKey).get(0);
	}

	/** 按键取值，便于一次比对多个值 */
	static List<Object> vals(Map<String, ?> map, String... keys) {
		List<Object> vals = new ArrayList<>();
		for (String key : keys) {
			// A key that has no mapping adds null, so the list always has one element per key, in
			// the order the keys were given.
			vals.add(map.get(key));
		}
		return vals;
	}
}
