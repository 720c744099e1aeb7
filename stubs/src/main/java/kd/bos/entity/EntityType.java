// Stand-in for the Kingdee platform's EntityType: a head or entry type with its fields by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

	public EntityType(String name) {
		super(name);
	}

	/** A copy, keyed by name, of the properties of this level (entries included, the primary key "id" not). */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (!"id".equals(p.getName())) {
				fields.put(p.getName(), p);
			}
		}
		return fields;
	}
}
