// Stand-in for the Kingdee platform's FormulaEngine: not written yet (compile only).
package kd.bos.formula.platform.engine;

import java.util.Map;

public class FormulaEngine {
	public static Object runFormula(String expr, Map<String,Object> vars) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
