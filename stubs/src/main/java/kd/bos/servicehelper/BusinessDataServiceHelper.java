// Stand-in for the Kingdee platform's BusinessDataServiceHelper: new objects and loads of whole stored objects
// (copies, with every field and entry, whatever the select list names).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

/**
 * The FromCache methods do the same reads as their uncached forms and keep no cache between calls,
 * so each call gives fresh copies from the ORMImpl store.
 */
public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entity) {
		return ORM.create().newDynamicObject(entity);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		return ORMImpl.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> result = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = ORMImpl.load(type.getName(), pk);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
		return byPk(load(entity, fields, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return byPk(load(entity, null, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject obj = ORMImpl.load(entity, pk);
			if (obj != null) {
				result.put(obj.getPkValue(), obj);
			}
		}
		return result;
	}

	private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject obj : objs) {
			result.put(obj.getPkValue(), obj);
		}
		return result;
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return ORMImpl.load(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return ORMImpl.load(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return ORMImpl.load(type.getName(), pk);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> found = ORMImpl.load(entity, filters, null);
		return found.isEmpty() ? null : found.get(0);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return ORMImpl.load(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
		return ORMImpl.load(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, fields, filters);
	}
}
