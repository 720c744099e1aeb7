// Stand-in for the Kingdee platform's UnitConvertHelper: not written yet (compile only).
package kd.bos.servicehelper;

import java.math.BigDecimal;

public class UnitConvertHelper {
	public static BigDecimal calculateNewQty(BigDecimal qty, Long srcUnit, Long destUnit, Long material, StringBuilder msg) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
