/*
 * Rounds quantity fields to the precision of their unit, using the rounding mode set by the unit's
 * precision account code.
 */
package kd.bd.mpdm.common.utils;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计量单位精度
 */
public class UnitPrecisionUtils {

	/**
	 * 计账精度对应的舍入方式：1 四舍五入、2 舍位、3 进位，其他四舍五入
	 */
	public static int getPrecisionDeal(String precisionAccount) {
		// The returned ints are the BigDecimal rounding constants: 1 is ROUND_DOWN, 0 is ROUND_UP
		// and 4 is ROUND_HALF_UP.
		if ("2".equals(precisionAccount)) {
			return 1;
		}
		if ("3".equals(precisionAccount)) {
			return 0;
		}
		return 4;
	}

	/**
	 * 按分录单位的精度与计账精度处理数量字段；单位为空时不处理
	 */
	public static void caleQtyPrecision(DynamicObject row, String unitField, String... qtyFields) {
		DynamicObject unit = row.getDynamicObject(unitField);
		if (unit == null) {
			return;
		}
		int precision = MPDMMftGenStocksUtils.getPrecision(unit);
		int roundType = getPrecisionDeal(unit.getString("precisionaccount"));
		for (String qtyField : qtyFields) {
			// For example, with precision 2 and code "3" the value 1.231 becomes 1.24, and with
			// code "2" it becomes 1.23; a null quantity throws NullPointerException.
			row.set(qtyField, row.getBigDecimal(qtyField).setScale(precision, roundType));
		}
	}
}
