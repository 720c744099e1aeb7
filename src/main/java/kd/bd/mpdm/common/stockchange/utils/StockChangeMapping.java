/*
 * Maps each family of order documents across its related entities, one row per family and one
 * column per role. A lookup names a source column, a value to find in it and a target column. The
 * first row whose source cell matches supplies the answer. Cells are "" where a family has no such
 * entity.
 */
package kd.bd.mpdm.common.stockchange.utils;

/**
 * 工单、组件清单、工序计划、组件清单变更单、变更日志与转换规则的实体映射。
 * 列：0 工单、1 组件清单、2 工序计划、3 组件清单变更单、4 组件清单变更日志、5（未用）、6 工单生成组件清单的转换规则。
 * 变更日志实体与转换规则不见于工单代码，在此选定。
 */
public class StockChangeMapping {

	/**
	 * Column 5 is blank in every row, and the last two rows leave several roles blank.
	 */
	private static final String[][] MAPPING = {
			{ "pom_mftorder", "pom_mftstock", "sfc_manftech", "pom_xmftstock", "pom_xmftstocklog", "", "pom_mftorder_pom_mftstock" },
			{ "om_mftorder", "om_mftstock", "om_mfttechnics", "om_xmftstock", "om_xmftstocklog", "", "om_mftorder_om_mftstock" },
			{ "prop_mftorder", "prop_mftstock", "prop_manftech", "prop_xmftstock", "prop_xmftstocklog", "", "prop_mftorder_prop_mftstock" },
			{ "pom_mroorder", "pom_mrostock", "sfc_mromanuftech", "", "", "", "pom_mroorder_pom_mrostock" },
			{ "pm_om_purorderbill", "om_componentlist", "", "", "", "", "pm_om_purorderbill_om_componentlist" } };

	/**
	 * 按来源类型的实体名取目标类型的实体名；没有映射时返回空串
	 */
	public static String getEntityName(int mainType, int type, String mType) {
		for (String[] row : MAPPING) {
			// Both indexes must be between 0 and 6, or the lookup throws
			// ArrayIndexOutOfBoundsException. The isEmpty check keeps an mType of "" from matching
			// a blank cell. For example, getEntityName(0, 1, "om_mftorder") returns "om_mftstock",
			// and a null mType returns "".
			if (row[mainType].equals(mType) && !row[mainType].isEmpty()) {
				return row[type];
			}
		}
		return "";
	}

	static String[][] getMapping() {
		// Returns the shared array itself, so any change a caller makes to it alters every later
		// lookup.
		return MAPPING;
	}
}
