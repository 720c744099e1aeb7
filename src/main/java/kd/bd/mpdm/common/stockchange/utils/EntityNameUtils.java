/*
 * Gives entity names for order-related documents by reading the rows of StockChangeMapping.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 工单、组件清单、工序计划等实体名（映射见 StockChangeMapping）
 */
public class EntityNameUtils {

	/**
	 * 按来源类型的实体名取目标类型的实体名；没有映射时抛出业务异常
	 */
	public static String getEntityName(int mainType, int type, String mType) {
		return StockChangeUtils.getEntityName(mainType, type, mType);
	}

	/**
	 * 全部组件清单变更单实体
	 */
	public static Set<String> getAllStockChangeName() {
		Set<String> names = new LinkedHashSet<>();
		for (String[] row : StockChangeMapping.getMapping()) {
			// Cells in column 3 are blank for the maintenance and purchase-order rows, so the
			// result holds the three change entities, in row order.
			if (!row[3].isEmpty()) {
				names.add(row[3]);
			}
		}
		return names;
	}

	/**
	 * 委外组件清单实体（取委外应用参数）
	 */
	public static Set<String> getAllOmStockName() {
		// A fixed pair of outsourcing component list entities, in a new set on each call.
		return new LinkedHashSet<>(Arrays.asList("om_mftstock", "om_componentlist"));
	}
}
