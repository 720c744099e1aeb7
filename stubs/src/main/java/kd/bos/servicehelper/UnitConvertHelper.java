// Stand-in for the Kingdee platform's UnitConvertHelper: converts a quantity between measure units with the
// conversions kept as data in "bd_measureunitconv" {material, srcunit, desunit, numerator, denominator}, read as
// BaseDataServiceHelper.getMUConv reads them (one for the material, else one for any material): qty in srcunit x
// numerator / denominator = qty in desunit; a conversion stored the other way round is used inverted. The same unit
// gives the quantity unchanged; a missing unit or conversion gives zero and a message in msg.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {

	public static BigDecimal calculateNewQty(BigDecimal qty, Long srcUnit, Long destUnit, Long material, StringBuilder msg) {
		if (qty == null) {
			return BigDecimal.ZERO;
		}
		long src = DynamicObject.toLong(srcUnit);
		long dest = DynamicObject.toLong(destUnit);
		if (src != 0L && src == dest) {
			return qty;
		}
		if (src != 0L && dest != 0L) {
			DynamicObject conv = BaseDataServiceHelper.getMUConv(material, src, dest);
			if (conv != null && conv.getBigDecimal("denominator").signum() != 0) {
				return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL128);
			}
			conv = BaseDataServiceHelper.getMUConv(material, dest, src);
			if (conv != null && conv.getBigDecimal("numerator").signum() != 0) {
				return qty.multiply(conv.getBigDecimal("denominator")).divide(conv.getBigDecimal("numerator"), MathContext.DECIMAL128);
			}
		}
		if (msg != null) {
			msg.append(String.format("no unit conversion from %s to %s (material %s)", srcUnit, destUnit, material));
		}
		return BigDecimal.ZERO;
	}
}
