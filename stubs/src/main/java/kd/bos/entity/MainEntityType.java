// Stand-in for the Kingdee platform's MainEntityType: the type of a bill or base data, registered by entity number.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

	public MainEntityType(String name) {
		super(name);
	}

	/** A field of the head, else of any entry level (as the platform's lookup of a form's field by key). */
	@Override
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty p = super.findProperty(name);
		return p != null ? p : getAllFields().get(name);
	}

	public Object createInstance() {
		return new DynamicObject(this);
	}

	/** Every entry and sub-entry type, by key. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collect(this, all, null);
		return all;
	}

	/** The fields of every level, by name. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
		collect(this, null, all);
		return all;
	}

	private static void collect(DynamicObjectType type, Map<String, EntityType> entities, Map<String, IDataEntityProperty> fields) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectType item = ((EntryProp) p).getItemType();
				if (entities != null) {
					entities.put(p.getName(), (EntityType) item);
				}
				collect(item, entities, fields);
			} else if (fields != null) {
				fields.putIfAbsent(p.getName(), p);
			}
		}
	}
}
