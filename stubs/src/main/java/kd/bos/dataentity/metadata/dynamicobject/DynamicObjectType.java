// Stand-in for the Kingdee platform's DynamicObjectType: a named type whose properties are learned from the
// values set on its objects (a DynamicObject value makes a reference, a collection an entry, others a field).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private IDataEntityType parent;
	/** Companion "x_id" properties of references: found by name, not listed. */
	private final Map<String, DynamicProperty> companions = new HashMap<>();
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection() {
		private static final long serialVersionUID = 1L;

		@Override
		public IDataEntityProperty get(String name) {
			IDataEntityProperty p = super.get(name);
			return p != null ? p : companions.get(name);
		}
	};
	private int nextOrdinal;

	public DynamicObjectType(String name) {
		this.name = name;
		propertyFor("id", Long.valueOf(0));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return "t_" + getName();
	}

	@Override
	public String getDBRouteKey() {
		return "scm";
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		IDataEntityProperty p = properties.get(name);
		return p != null ? (DynamicProperty) p : companions.get(name);
	}

	public IDataEntityProperty findProperty(String name) {
		return getProperty(name);
	}

	/** The entry type of the entry (or link collection) with this key, made when new. */
	public DynamicObjectType entryType(String key) {
		DynamicProperty p = getProperty(key);
		if (p instanceof EntryProp) {
			return ((EntryProp) p).getItemType();
		}
		if (p instanceof MulBasedataProp) {
			return ((MulBasedataProp) p).getItemType();
		}
		return ((EntryProp) propertyFor(key, new DynamicObjectCollection())).getItemType();
	}

	/**
	 * The property with this name, added (or made a reference / an entry) from the kind of the value set on it.
	 * A name ending in "_id" whose base is a reference, or is not yet known, is the companion id of that reference.
	 */
	public synchronized DynamicProperty propertyFor(String key, Object value) {
		DynamicProperty p = getProperty(key);
		if (value instanceof MulBasedataDynamicObjectCollection) {
			if (!(p instanceof MulBasedataProp)) {
				MulBasedataProp m = new MulBasedataProp();
				m.setItemType(value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType() != null
						? ((DynamicObjectCollection) value).getDynamicObjectType() : childType(key));
				p = replace(p, m, key);
			}
			String base = baseOf((DynamicObjectCollection) value);
			if (base != null) {
				((MulBasedataProp) p).setBaseEntityId(base);
			}
			return p;
		}
		if (value instanceof DynamicObjectCollection) {
			if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
				EntryProp e = new EntryProp();
				e.setItemType(childType(key));
				p = replace(p, e, key);
			}
			return p;
		}
		if (value instanceof DynamicObject) {
			BasedataProp r = referenceFor(key);
			r.setBaseEntityId(entityOf((DynamicObject) value));
			return r;
		}
		if (p == null) {
			p = replace(null, new FieldProp(), key);
		}
		if (value != null && p.valueClass == null && !(p instanceof BasedataProp)) {
			p.valueClass = value.getClass();
		}
		return p;
	}

	/** Registers a declared field (its own alias and display name), in place of a learned one of that name. */
	public synchronized void registerSimpleProperty(FieldProp field) {
		DynamicProperty p = field;
		DynamicProperty old = getProperty(p.getName());
		p.parent = this;
		if (old != null && properties.contains(old)) {
			p.ordinal = old.ordinal;
			properties.set(properties.indexOf(old), p);
		} else {
			p.ordinal = nextOrdinal++;
			properties.add(p);
		}
	}

	/** The reference with this name; its entity stays unknown until a record is set on it. */
	public synchronized BasedataProp referenceFor(String key) {
		DynamicProperty p = getProperty(key);
		if (!(p instanceof BasedataProp)) {
			p = replace(p, new BasedataProp(), key);
			addCompanion(key);
		}
		return (BasedataProp) p;
	}

	private DynamicObjectType childType(String key) {
		EntryType t = new EntryType(key);
		t.setParent(this);
		return t;
	}

	private void addCompanion(String key) {
		DynamicProperty c = new FieldProp();
		c.name = key + "_id";
		c.alias = "";
		c.parent = this;
		c.ordinal = nextOrdinal++;
		c.valueClass = Long.class;
		companions.put(c.name, c);
	}

	private DynamicProperty replace(DynamicProperty old, DynamicProperty p, String key) {
		p.name = key;
		p.alias = "f" + key;
		p.displayName = new LocaleString(key);
		p.parent = this;
		if (old != null && properties.contains(old)) {
			p.ordinal = old.ordinal;
			p.valueClass = old.valueClass;
			properties.set(properties.indexOf(old), p);
		} else {
			p.ordinal = nextOrdinal++;
			properties.add(p);
		}
		return p;
	}

	private static String baseOf(DynamicObjectCollection rows) {
		for (DynamicObject row : rows) {
			Object v = row.get("fbasedataid");
			if (v instanceof DynamicObject) {
				return entityOf((DynamicObject) v);
			}
		}
		return null;
	}

	/** The entity a record belongs to: the entity number of a head, "entity.entry" of an entry row. */
	public static String entityOf(DynamicObject obj) {
		IDataEntityType t = obj.getDataEntityType();
		String n = t.getName();
		while (t.getParent() != null) {
			t = t.getParent();
			n = t.getName() + "." + n;
		}
		return n;
	}

	@Override
	public String toString() {
		return name;
	}
}
