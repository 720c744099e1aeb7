// Stand-in for the Kingdee platform's ORMImpl: the one in-memory store of the stand-in (entity number -> id ->
// stored copy), with the id sequence, loads of whole bills and flat queries through entries and references.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Instances hold no state of their own: every method, instance or static, works on the same static
 * store and id counter, so stored data lasts as long as the class stays loaded and is shared by
 * all callers.
 */
public class ORMImpl extends ORM {
	private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();
	private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000L);
	private static final Pattern ALIASED = Pattern.compile("^(.*?)\\s+(?:as\\s+)?([A-Za-z_][A-Za-z0-9_]*)$", Pattern.CASE_INSENSITIVE);

	public ORMImpl() {
	}

	@Override
	public long genLongId(String entity) {
		return nextId();
	}

	/** The next id of the one sequence that every id of the stand-in comes from. */
	public static long nextId() {
		return SEQUENCE.incrementAndGet();
	}

	@Override
	public DynamicObject newDynamicObject(String entity) {
		int dot = entity.indexOf('.');
		if (dot > 0) {
			DynamicObjectType head = EntityMetadataCache.getDataEntityType(entity.substring(0, dot));
			return new DynamicObject(head.entryType(entity.substring(dot + 1)));
		}
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	/**
	 * The fields argument is ignored here: each element is a whole stored bill, matched and sorted
	 * as in load, whereas the platform's ORM.query gives flat rows holding only the selected
	 * fields (queryRows in this stub builds rows of that shape).
	 */
	@Override
	public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		result.addAll(load(entity, filters, orderBy));
		return result;
	}

	@Override
	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
		return queryDataSet(entity, fields, filters, null);
	}

	public boolean exists(String entity, QFilter[] filters) {
		return !load(entity, filters, null).isEmpty();
	}

	// ---- the store ----

	private static synchronized Map<String, DynamicObject> table(String entity) {
		return STORE.computeIfAbsent(entity, e -> Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	/** The entities that have stored objects. */
	public static synchronized List<String> entities() {
		return new ArrayList<>(STORE.keySet());
	}

	private static String key(Object pk) {
		return String.valueOf(pk);
	}

	private static boolean isEmptyId(Object pk) {
		return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0);
	}

	/** Gives ids to the object and its entry rows that have none, keeping those they have. */
	public static void assignIds(DynamicObject obj) {
		if (isEmptyId(obj.getPkValue())) {
			obj.set("id", nextId());
		}
		for (String name : obj.valueNames()) {
			Object v = obj.rawValue(name);
			if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					assignIds(row);
				}
			}
		}
	}

	/** Stores a copy of the whole object (references by id), replacing the stored one with that id. */
	public static void save(DynamicObject obj) {
		assignIds(obj);
		table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), obj.copy(false, true));
	}

	/** Writes the values the object holds over the stored one (a new object is stored whole). */
	public static void update(DynamicObject obj) {
		assignIds(obj);
		Map<String, DynamicObject> table = table(obj.getDataEntityType().getName());
		DynamicObject stored = table.get(key(obj.getPkValue()));
		if (stored == null) {
			table.put(key(obj.getPkValue()), obj.copy(false, true));
		} else {
			stored.merge(obj.copy(false, true));
		}
	}

	public static boolean delete(String entity, Object pk) {
		return table(entity).remove(key(pk)) != null;
	}

	/** A copy of the stored object, or null for an empty or unknown id. */
	public static DynamicObject load(String entity, Object pk) {
		if (entity == null || isEmptyId(pk)) {
			return null;
		}
		if (pk instanceof DynamicObject) {
			pk = ((DynamicObject) pk).getPkValue();
		}
		DynamicObject stored = table(entity).get(key(pk));
		return stored == null ? null : stored.copy(false, false);
	}

	/** Copies of all stored objects of the entity, in the order they were first stored. */
	public static List<DynamicObject> loadAll(String entity) {
		List<DynamicObject> all = new ArrayList<>();
		Map<String, DynamicObject> table = table(entity);
		synchronized (table) {
			for (DynamicObject stored : table.values()) {
				all.add(stored.copy(false, false));
			}
		}
		return all;
	}

	/** The record a reference holds: a head by id, or for "entity.entry" the entry row with that id. */
	public static DynamicObject resolve(String baseEntity, Object id) {
		if (baseEntity == null || isEmptyId(id)) {
			return null;
		}
		int dot = baseEntity.indexOf('.');
		if (dot < 0) {
			return load(baseEntity, id);
		}
		String rowKey = baseEntity.substring(baseEntity.lastIndexOf('.') + 1);
		for (DynamicObject bill : loadAll(baseEntity.substring(0, dot))) {
			DynamicObject row = findRow(bill, rowKey, key(id));
			if (row != null) {
				return row;
			}
		}
		return null;
	}

	private static DynamicObject findRow(DynamicObject obj, String rowKey, String id) {
		for (String name : obj.valueNames()) {
			Object v = obj.rawValue(name);
			if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					if (name.equals(rowKey) && key(row.getPkValue()).equals(id)) {
						return row;
					}
					DynamicObject found = findRow(row, rowKey, id);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	/** Whole bills that match the filters (a filter on an entry field: bills with a matching row), sorted. */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
		List<Object[]> matched = new ArrayList<>();
		for (DynamicObject bill : loadAll(entity)) {
			Map<String, DynamicObject> ctx = Collections.emptyMap();
			if (test(bill, ctx, filters)) {
				matched.add(new Object[] { bill, ctx });
			}
		}
		sort(matched, orderBy);
		List<DynamicObject> result = new ArrayList<>();
		for (Object[] m : matched) {
			result.add((DynamicObject) m[0]);
		}
		return result;
	}

	// ---- flat queries ----

	/** Flat rows as objects: one per innermost entry row reached, each selected field under its alias or path. */
	public static DynamicObjectCollection queryRows(String entity, String fields, QFilter[] filters, String orderBy) {
		Select select = new Select(fields);
		DynamicObjectType rowType = new DynamicObjectType(entity);
		DynamicObjectCollection result = new DynamicObjectCollection();
		result.setRowType(rowType);
		for (Object[] values : select.rows(entity, filters, orderBy)) {
			DynamicObject row = new DynamicObject(rowType);
			for (int i = 0; i < values.length; i++) {
				row.set(select.keys.get(i), values[i]);
			}
			result.add(row);
		}
		return result;
	}

	public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy) {
		Select select = new Select(fields);
		return new RowSet(select.keys, select.rows(entity, filters, orderBy));
	}

	private static boolean test(DynamicObject head, Map<String, DynamicObject> ctx, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(path -> values(head, path, ctx))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The values on a path from the head: an entry bound in ctx gives its row, another entry all its rows; a
	 * reference at the end of the path gives its id.
	 */
	public static List<Object> values(DynamicObject head, String path, Map<String, DynamicObject> ctx) {
		String[] segs = path.trim().split("\\.");
		List<Object> current = new ArrayList<>();
		current.add(head);
		if (head.getDataEntityType().getProperty(segs[0]) == null && !head.valueNames().contains(segs[0])) {
			List<DynamicObject> bound = new ArrayList<>(ctx.values());
			Collections.reverse(bound);
			for (DynamicObject row : bound) {
				if (row.getDataEntityType().getProperty(segs[0]) != null) {
					current.set(0, row);
					break;
				}
			}
		}
		for (int i = 0; i < segs.length; i++) {
			String seg = segs[i];
			boolean last = i == segs.length - 1;
			List<Object> next = new ArrayList<>();
			for (Object cur : current) {
				if (!(cur instanceof DynamicObject)) {
					continue;
				}
				DynamicObject d = (DynamicObject) cur;
				DynamicProperty p = d.getDataEntityType().getProperty(seg);
				Object raw = d.rawValue(seg);
				if (raw instanceof MulBasedataDynamicObjectCollection) {
					for (DynamicObject row : (DynamicObjectCollection) raw) {
						next.add(last ? row.get("fbasedataid_id") : row.get("fbasedataid"));
					}
				} else if (p instanceof EntryProp || raw instanceof DynamicObjectCollection) {
					DynamicObject bound = ctx.get(seg);
					if (bound != null && bound.getParent() == d) {
						next.add(bound);
					} else {
						next.addAll(d.getDynamicObjectCollection(seg));
					}
				} else if (p instanceof BasedataProp && (last || (i == segs.length - 2 && "id".equals(segs[i + 1])))) {
					next.add(d.get(seg + "_id"));
					if (!last) {
						i++;
					}
				} else {
					next.add(d.get(seg));
				}
			}
			current = next;
		}
		return current;
	}

	private static void sort(List<Object[]> rows, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<Object[]> order = null;
		for (String item : orderBy.split(",")) {
			String[] parts = item.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
			Comparator<Object[]> c = (a, b) -> QFilter.compareValues(first((DynamicObject) a[0], parts[0], ctx(a)),
					first((DynamicObject) b[0], parts[0], ctx(b)));
			c = desc ? c.reversed() : c;
			order = order == null ? c : order.thenComparing(c);
		}
		if (order != null) {
			rows.sort(order);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, DynamicObject> ctx(Object[] row) {
		return (Map<String, DynamicObject>) row[1];
	}

	private static Object first(DynamicObject head, String path, Map<String, DynamicObject> ctx) {
		List<Object> found = values(head, path, ctx);
		return found.isEmpty() ? null : found.get(0);
	}

	/** A parsed select list: its expressions and the keys the rows are read by. */
	private static final class Select {
		final List<String> exprs = new ArrayList<>();
		final List<String> keys = new ArrayList<>();

		Select(String fields) {
			for (String item : splitTop(fields == null ? "" : fields)) {
				item = item.trim();
				if (item.isEmpty()) {
					continue;
				}
				Matcher m = ALIASED.matcher(item);
				if (m.matches() && !m.group(1).trim().isEmpty()) {
					exprs.add(m.group(1).trim());
					keys.add(m.group(2));
				} else {
					exprs.add(item);
					keys.add(item);
				}
			}
		}

		List<Object[]> rows(String entity, QFilter[] filters, String orderBy) {
			List<String> paths = new ArrayList<>();
			for (String e : exprs) {
				paths.addAll(argsOf(e));
			}
			if (filters != null) {
				for (QFilter f : filters) {
					if (f != null) {
						paths.addAll(f.paths());
					}
				}
			}
			if (orderBy != null) {
				for (String item : orderBy.split(",")) {
					if (!item.trim().isEmpty()) {
						paths.add(item.trim().split("\\s+")[0]);
					}
				}
			}
			List<String> chain = new ArrayList<>();
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
			for (String path : paths) {
				List<String> c = chainOf(type, path);
				if (c.size() > chain.size()) {
					chain = c;
				}
			}
			List<Object[]> matched = new ArrayList<>();
			for (DynamicObject bill : loadAll(entity)) {
				List<Map<String, DynamicObject>> contexts = new ArrayList<>();
				contexts(bill, chain, 0, new LinkedHashMap<>(), contexts);
				for (Map<String, DynamicObject> ctx : contexts) {
					if (test(bill, ctx, filters)) {
						matched.add(new Object[] { bill, ctx });
					}
				}
			}
			sort(matched, orderBy);
			List<Object[]> rows = new ArrayList<>();
			for (Object[] m : matched) {
				Object[] values = new Object[exprs.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = eval(exprs.get(i), (DynamicObject) m[0], ctx(m));
				}
				rows.add(values);
			}
			return rows;
		}

		private static Object eval(String expr, DynamicObject head, Map<String, DynamicObject> ctx) {
			if (expr.toLowerCase().startsWith("concat(")) {
				StringBuilder s = new StringBuilder();
				for (String arg : argsOf(expr)) {
					Object v = first(head, arg, ctx);
					s.append(v == null ? "" : v);
				}
				return s.toString();
			}
			Object v = first(head, expr, ctx);
			return v instanceof DynamicObjectCollection ? null : v;
		}

		private static List<String> argsOf(String expr) {
			int open = expr.indexOf('(');
			if (open > 0 && expr.endsWith(")")) {
				List<String> args = new ArrayList<>();
				for (String a : splitTop(expr.substring(open + 1, expr.length() - 1))) {
					args.add(a.trim());
				}
				return args;
			}
			return Collections.singletonList(expr);
		}

		private static List<String> chainOf(DynamicObjectType type, String path) {
			List<String> chain = new ArrayList<>();
			for (String seg : path.trim().split("\\.")) {
				DynamicProperty p = type.getProperty(seg);
				if (!(p instanceof EntryProp)) {
					break;
				}
				chain.add(seg);
				type = ((EntryProp) p).getItemType();
			}
			return chain;
		}

		private static void contexts(DynamicObject obj, List<String> chain, int level, Map<String, DynamicObject> bound,
				List<Map<String, DynamicObject>> out) {
			if (level == chain.size()) {
				out.add(new LinkedHashMap<>(bound));
				return;
			}
			for (DynamicObject row : obj.getDynamicObjectCollection(chain.get(level))) {
				bound.put(chain.get(level), row);
				contexts(row, chain, level + 1, bound, out);
				bound.remove(chain.get(level));
			}
		}

		private static List<String> splitTop(String s) {
			List<String> parts = new ArrayList<>();
			int depth = 0;
			int start = 0;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '(') {
					depth++;
				} else if (c == ')') {
					depth--;
				} else if (c == ',' && depth == 0) {
					parts.add(s.substring(start, i));
					start = i + 1;
				}
			}
			parts.add(s.substring(start));
			return parts;
		}
	}

	/** Rows read once, in order; also what raw SQL queries give back. */
	public static final class RowSet implements DataSet {
		private final List<String> keys;
		private final List<Object[]> rows;
		private int next;

		public RowSet(List<String> keys, List<Object[]> rows) {
			this.keys = keys;
			this.rows = rows;
		}

		@Override
		public boolean hasNext() {
			return next < rows.size();
		}

		@Override
		public Row next() {
			return new ListRow(keys, rows.get(next++));
		}

		@Override
		public void close() {
			next = rows.size();
		}

		@Override
		public boolean isEmpty() {
			return next >= rows.size();
		}

		@Override
		public Iterator<Row> iterator() {
			return new Iterator<Row>() {
				@Override
				public boolean hasNext() {
					return RowSet.this.hasNext();
				}

				@Override
				public Row next() {
					return RowSet.this.next();
				}
			};
		}
	}

	private static final class ListRow implements Row {
		private final List<String> keys;
		private final Object[] values;

		ListRow(List<String> keys, Object[] values) {
			this.keys = keys;
			this.values = values;
		}

		@Override
		public Object get(String key) {
			int i = keys.indexOf(key);
			for (int j = 0; i < 0 && j < keys.size(); j++) {
				if (keys.get(j).equalsIgnoreCase(key.trim())) {
					i = j;
				}
			}
			if (i < 0) {
				throw new IllegalArgumentException("no field " + key + " in " + keys);
			}
			return values[i];
		}

		@Override
		public Object get(int index) {
			return values[index];
		}

		@Override
		public java.math.BigDecimal getBigDecimal(String key) {
			Object v = get(key);
			return v == null ? null : DynamicObject.toBigDecimal(v);
		}

		@Override
		public Boolean getBoolean(String key) {
			return DynamicObject.toBoolean(get(key));
		}

		@Override
		public java.util.Date getDate(String key) {
			return DynamicObject.toDate(get(key));
		}

		@Override
		public Integer getInteger(String key) {
			return (int) DynamicObject.toLong(get(key));
		}

		@Override
		public Long getLong(String key) {
			return DynamicObject.toLong(get(key));
		}

		@Override
		public Long getLong(int index) {
			return DynamicObject.toLong(values[index]);
		}

		@Override
		public String getString(String key) {
			Object v = get(key);
			if (v == null) {
				return null;
			}
			return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : String.valueOf(v);
		}

		@Override
		public String toString() {
			return keys + "=" + Arrays.toString(values);
		}
	}
}
