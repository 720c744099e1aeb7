// Stand-in for the Kingdee platform's QFilter: a condition on a property path, combined with and / or, evaluated
// for real against the values that the store finds on that path.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	/** Terms joined to this condition, each "and" or "or", evaluated left to right. */
	private final List<Object[]> joined = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property == null ? null : property.trim();
		this.cp = cp == null ? "=" : cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter f) {
		if (f != null) {
			joined.add(new Object[] { "and", f });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter f) {
		if (f != null) {
			joined.add(new Object[] { "or", f });
		}
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** The property paths this filter reads. */
	public List<String> paths() {
		List<String> paths = new ArrayList<>();
		paths.add(property);
		for (Object[] j : joined) {
			paths.addAll(((QFilter) j[1]).paths());
		}
		return paths;
	}

	/**
	 * Evaluates the filter; values gives the values found on a property path (several where the path crosses an
	 * entry that is not bound to one row: the condition holds when one of them matches).
	 */
	public boolean test(Function<String, List<Object>> values) {
		boolean result = testSelf(values);
		for (Object[] j : joined) {
			boolean next = ((QFilter) j[1]).test(values);
			result = "and".equals(j[0]) ? result && next : result || next;
		}
		return result;
	}

	private boolean testSelf(Function<String, List<Object>> values) {
		if ("1".equals(property)) {
			boolean equal = compareValues(1, value) == 0;
			return "=".equals(cp) ? equal : !equal;
		}
		List<Object> found = values.apply(property);
		if (found.isEmpty()) {
			found = Collections.singletonList(null);
		}
		for (Object v : found) {
			if (matches(v)) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(Object v) {
		switch (cp) {
		case "=":
			return equal(v, value);
		case "!=":
		case "<>":
			return !equal(v, value);
		case ">":
			return v != null && compareValues(v, value) > 0;
		case ">=":
			return v != null && compareValues(v, value) >= 0;
		case "<":
			return v != null && compareValues(v, value) < 0;
		case "<=":
			return v != null && compareValues(v, value) <= 0;
		case "in":
			return in(v);
		case "not in":
			return !in(v);
		case "like":
			return v != null && like(String.valueOf(v), String.valueOf(value));
		case "not like":
			return v == null || !like(String.valueOf(v), String.valueOf(value));
		case "is null":
			return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0 && !(v instanceof BigDecimal));
		case "is not null":
			return !(v == null || "".equals(v));
		default:
			throw new IllegalArgumentException("compare operator not supported: " + cp);
		}
	}

	private boolean in(Object v) {
		for (Object o : elements(value)) {
			if (equal(v, o)) {
				return true;
			}
		}
		return false;
	}

	private static Collection<?> elements(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof long[]) {
			List<Object> list = new ArrayList<>();
			for (long l : (long[]) value) {
				list.add(l);
			}
			return list;
		}
		return value == null ? Collections.emptyList() : Collections.singletonList(value);
	}

	private static boolean like(String v, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v).matches();
	}

	static boolean equal(Object a, Object b) {
		if (a instanceof DynamicObject) {
			a = ((DynamicObject) a).getPkValue();
		}
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a == null || b == null) {
			return isEmpty(a) && isEmpty(b);
		}
		return compareValues(a, b) == 0;
	}

	private static boolean isEmpty(Object v) {
		return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0);
	}

	/** Compares values of different kinds: numbers and numeric text as numbers, booleans with "1" / "0", dates. */
	public static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
		}
		if (a instanceof Date || b instanceof Date) {
			Date da = DynamicObject.toDate(a);
			Date db = DynamicObject.toDate(b);
			if (da != null && db != null) {
				return da.compareTo(db);
			}
		}
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if (na != null && nb != null) {
			return na.compareTo(nb);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static BigDecimal number(Object v) {
		if (v instanceof Number) {
			return DynamicObject.toBigDecimal(v);
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (s.matches("-?\\d+(\\.\\d+)?")) {
				return new BigDecimal(s);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
		for (Object[] j : joined) {
			s.append(' ').append(j[0]).append(" (").append(j[1]).append(')');
		}
		return s.toString();
	}
}
