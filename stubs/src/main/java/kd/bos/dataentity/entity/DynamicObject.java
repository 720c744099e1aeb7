// Stand-in for the Kingdee platform's DynamicObject: values held in memory by property name; references are
// kept as set (an object or an id); an id is resolved from the store when read (one set by a caller: by getDynamicObject).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.impl.ORMImpl;

public class DynamicObject implements IDataEntityBase {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	/** Keys last set with a value that is no record: a reference among them answers get with its id. */
	private final Set<String> setById = new HashSet<>();
	private Object parent;
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public void beginInit() {
	}

	public void endInit() {
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	public Object getPkValue() {
		Object id = values.get("id");
		return id == null ? Long.valueOf(0) : id;
	}

	/** The names of the values this object holds (its own, not its type's). */
	public List<String> valueNames() {
		return new ArrayList<>(values.keySet());
	}

	/** The value as held: a reference may be an id. */
	public Object rawValue(String key) {
		return values.get(key);
	}

	/**
	 * A deep copy with its entry rows: pks cleared when asked (for a new bill), references turned into ids when asked
	 * (for the store).
	 */
	public DynamicObject copy(boolean clearPks, boolean refsById) {
		DynamicObject c = new DynamicObject(type);
		c.parent = parent;
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection src = (DynamicObjectCollection) v;
				DynamicObjectCollection dst = src instanceof MulBasedataDynamicObjectCollection
						? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
				dst.setRowType(src.getDynamicObjectType());
				dst.setParent(c);
				for (DynamicObject row : src) {
					dst.add(row.copy(clearPks, refsById));
				}
				v = dst;
			} else if (v instanceof DynamicObject && refsById) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof Date) {
				v = new Date(((Date) v).getTime());
			}
			c.values.put(e.getKey(), v);
		}
		if (clearPks) {
			c.values.put("id", Long.valueOf(0));
		}
		if (!refsById) {
			c.setById.addAll(setById);
		}
		return c;
	}

	/** Writes the values that src holds over this object's; rows of an entry are matched by id. */
	public void merge(DynamicObject src) {
		for (Map.Entry<String, Object> e : src.values.entrySet()) {
			Object v = e.getValue();
			Object old = values.get(e.getKey());
			if (v instanceof DynamicObjectCollection && old instanceof DynamicObjectCollection
					&& !(v instanceof MulBasedataDynamicObjectCollection)) {
				DynamicObjectCollection rows = (DynamicObjectCollection) old;
				DynamicObjectCollection merged = new DynamicObjectCollection();
				merged.setRowType(rows.getDynamicObjectType());
				merged.setParent(this);
				for (DynamicObject row : (DynamicObjectCollection) v) {
					DynamicObject target = null;
					for (DynamicObject o : rows) {
						if (!isEmptyId(o.getPkValue()) && String.valueOf(o.getPkValue()).equals(String.valueOf(row.getPkValue()))) {
							target = o;
						}
					}
					if (target == null) {
						merged.add(row);
					} else {
						target.merge(row);
						merged.add(target);
					}
				}
				values.put(e.getKey(), merged);
			} else {
				values.put(e.getKey(), v);
			}
		}
	}

	public Object get(IDataEntityProperty prop) {
		return get(prop.getName());
	}

	public void set(IDataEntityProperty prop, Object value) {
		set(prop.getName(), value);
	}

	/**
	 * A name the type lacks still gets an answer here (a companion id, a link collection, a dotted
	 * path's value or null), where the platform's object throws for a property its type does not
	 * have.
	 */
	public Object get(String key) {
		DynamicProperty p = type.getProperty(key);
		if (values.containsKey(key)) {
			Object v = values.get(key);
			return p instanceof BasedataProp && v != null && !(v instanceof DynamicObject) && !setById.contains(key) ? resolve(key, v) : v;
		}
		DynamicProperty base = key.endsWith("_id") ? type.getProperty(key.substring(0, key.length() - 3)) : null;
		if (base instanceof BasedataProp || (base != null && p == null)) {
			// the id of a reference; a field holding a plain id answers with that id
			String baseKey = base.getName();
			return base instanceof BasedataProp ? refId(baseKey) : idOf(values.get(baseKey));
		}
		if (p instanceof EntryProp || p instanceof MulBasedataProp || (p == null && key.endsWith("_lk"))) {
			return getDynamicObjectCollection(key);
		}
		if (p != null) {
			return defaultOf(p.getValueClass());
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			String head = key.substring(0, dot);
			String rest = key.substring(dot + 1);
			if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
				return refId(head);
			}
			DynamicObject v = getDynamicObject(head);
			if (v != null) {
				return v.get(rest);
			}
		}
		return null;
	}

	/** The record that reference key holds by id, from the store; kept unless the id was set by the caller. */
	private DynamicObject resolve(String key, Object id) {
		DynamicObject ref = isEmptyId(id) ? null : ORMImpl.resolve(((BasedataProp) type.getProperty(key)).getBaseEntityId(), id);
		if (ref != null && !setById.contains(key)) {
			values.put(key, ref);
		}
		return ref;
	}

	/** The id of reference key (0 when empty), read without loading the referenced record. */
	private Object refId(String key) {
		Object v = values.get(key);
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v == null ? Long.valueOf(0) : v;
	}

	/**
	 * A name the type lacks is added to the type here, its kind taken from the value set, where
	 * the platform's object throws for an unknown property.
	 */
	public void set(String key, Object value) {
		if (key.endsWith("_id") && !values.containsKey(key)) {
			String base = key.substring(0, key.length() - 3);
			DynamicProperty bp = type.getProperty(base);
			if (bp instanceof BasedataProp || (bp == null && type.getProperty(key) == null && !(value instanceof DynamicObject))) {
				type.referenceFor(base);
				setById.remove(base);
				values.put(base, idOf(value));
				return;
			}
		}
		DynamicProperty known = type.getProperty(key);
		if (known instanceof MulBasedataProp && (value instanceof Collection || value instanceof Object[])
				&& !(value instanceof DynamicObjectCollection)) {
			// pks: one row per stored record
			DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
			rows.setRowType(type.entryType(key));
			for (Object pk : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
				DynamicObject ref = ORMImpl.resolve(((MulBasedataProp) known).getBaseEntityId(), idOf(pk));
				if (ref != null) {
					rows.addNew().set("fbasedataid", ref);
				}
			}
			value = rows;
		}
		if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)
				&& (known instanceof MulBasedataProp || isMulBasedataRows((DynamicObjectCollection) value))) {
			MulBasedataDynamicObjectCollection m = new MulBasedataDynamicObjectCollection();
			m.setRowType(((DynamicObjectCollection) value).getDynamicObjectType());
			m.addAll((DynamicObjectCollection) value);
			value = m;
		}
		DynamicProperty p = type.propertyFor(key, value);
		if (p instanceof EntryProp || p instanceof MulBasedataProp) {
			DynamicObjectCollection coll = value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value
					: (p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection());
			if (coll.getDynamicObjectType() == null) {
				coll.setRowType(type.entryType(key));
			}
			coll.setParent(this);
			for (DynamicObject row : coll) {
				row.setParent(this);
			}
			values.put(key, coll);
		} else if (p instanceof BasedataProp) {
			values.put(key, value instanceof DynamicObject ? value : idOf(value));
		} else {
			values.put(key, coerce(value, p.getValueClass()));
		}
		if (value instanceof DynamicObject || value instanceof Collection) {
			setById.remove(key);
		} else {
			setById.add(key);
		}
	}

	private static boolean isMulBasedataRows(DynamicObjectCollection rows) {
		if (rows.isEmpty()) {
			return false;
		}
		for (DynamicObject row : rows) {
			if (!(row.values.get("fbasedataid") instanceof DynamicObject)) {
				return false;
			}
		}
		return true;
	}

	private static Object idOf(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.isEmpty()) {
				return Long.valueOf(0);
			}
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
				return s;
			}
		}
		return value;
	}

	private static boolean isEmptyId(Object id) {
		return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0);
	}

	private static Object defaultOf(Class<?> c) {
		if (c == null || c == Date.class) {
			return null;
		}
		if (c == Long.class) {
			return Long.valueOf(0);
		}
		if (c == Integer.class) {
			return Integer.valueOf(0);
		}
		if (c == Boolean.class) {
			return Boolean.FALSE;
		}
		if (c == BigDecimal.class) {
			return BigDecimal.ZERO;
		}
		if (c == String.class) {
			return "";
		}
		return null;
	}

	/** Writes are type-tolerant: a value is converted to the kind of value the property holds, when that is lossless. */
	private static Object coerce(Object v, Class<?> c) {
		if (v == null || c == null || c.isInstance(v)) {
			return v;
		}
		try {
			if (c == BigDecimal.class && (v instanceof Number || v instanceof String)) {
				String s = v.toString().trim();
				return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
			}
			if (c == Boolean.class && (v instanceof String || v instanceof Number)) {
				return toBoolean(v);
			}
			if (c == Long.class && (v instanceof Integer || v instanceof Short)) {
				return ((Number) v).longValue();
			}
		} catch (NumberFormatException e) {
			return v;
		}
		return v;
	}

	public String getString(String key) {
		if (type.getProperty(key) instanceof BasedataProp) {
			// a reference reads as the text of its id
			Object id = refId(key);
			return isEmptyId(id) ? null : String.valueOf(id);
		}
		Object v = get(key);
		if (v == null || v instanceof String) {
			return (String) v;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		return String.valueOf(v);
	}

	public long getLong(String key) {
		return toLong(get(key));
	}

	public int getInt(String key) {
		return (int) toLong(get(key));
	}

	public boolean getBoolean(String key) {
		return toBoolean(get(key));
	}

	public BigDecimal getBigDecimal(String key) {
		return toBigDecimal(get(key));
	}

	public Date getDate(String key) {
		return toDate(get(key));
	}

	public DynamicObject getDynamicObject(String key) {
		Object v = setById.contains(key) && type.getProperty(key) instanceof BasedataProp ? resolve(key, values.get(key)) : get(key);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		Object v = values.get(key);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		DynamicProperty p = type.getProperty(key);
		DynamicObjectCollection coll = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection()
				: new DynamicObjectCollection();
		coll.setRowType(type.entryType(key));
		coll.setParent(this);
		values.put(key, coll);
		return coll;
	}

	public ILocaleString getLocaleString(String key) {
		Object v = get(key);
		return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : String.valueOf(v));
	}

	public static long toLong(Object v) {
		if (v == null) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1L : 0L;
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return new BigDecimal(s).longValue();
		}
	}

	public static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(f).parse(s);
			} catch (ParseException e) {
				// next format
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DynamicObject)) {
			return false;
		}
		DynamicObject other = (DynamicObject) o;
		Object pk = getPkValue();
		return !isEmptyId(pk) && type.getName().equals(other.type.getName()) && Objects.equals(String.valueOf(pk), String.valueOf(other.getPkValue()));
	}

	@Override
	public int hashCode() {
		return Objects.hash(type.getName(), String.valueOf(getPkValue()));
	}

	@Override
	public String toString() {
		return type.getName() + "[," + String.join(",", values.keySet()) + ",]";
	}
}
