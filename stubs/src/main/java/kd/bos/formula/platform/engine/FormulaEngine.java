// Stand-in for the Kingdee platform's FormulaEngine: a formula is evaluated for real by Apache Commons JEXL over the
// variables it is given (an entity number bound to its data object: a field reads as bill.field, an entry row as
// bill.entry[0].field); division is decimal. The public methods of a function holder registered with
// registerFunctions are called by their bare names. JEXL's restricted permissions apply, opened to the kd.* classes.
package kd.bos.formula.platform.engine;

import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class FormulaEngine {
	private static volatile JexlEngine engine = build(null);

	/** Makes the public methods of the holder callable by name in formulas (a later holder replaces it). */
	public static synchronized void registerFunctions(Object holder) {
		engine = build(holder);
	}

	public static Object runFormula(String expr, Map<String, Object> vars) {
		return engine.createScript(expr).execute(new MapContext(new HashMap<>(vars)));
	}

	private static JexlEngine build(Object holder) {
		Map<String, Object> namespaces = new HashMap<>();
		if (holder != null) {
			namespaces.put(null, holder);
		}
		return new JexlBuilder().namespaces(namespaces).arithmetic(new DecimalArithmetic())
				.permissions(JexlPermissions.RESTRICTED.compose("kd.*")).strict(true).silent(false).create();
	}

	/** Quotients are decimals (2/4 = 0.5), not integer divisions. */
	private static final class DecimalArithmetic extends JexlArithmetic {
		DecimalArithmetic() {
			super(true, MathContext.DECIMAL128, 10);
		}

		@Override
		public Object divide(Object left, Object right) {
			return super.divide(toBigDecimal(left), toBigDecimal(right));
		}
	}
}
