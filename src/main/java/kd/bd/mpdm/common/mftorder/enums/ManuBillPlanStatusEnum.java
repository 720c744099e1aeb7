/*
 * Maps the plan status codes A, B and C of an order entry to display names.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单分录计划状态：A 计划、B 确认、C 下达（工单代码只用到 C；A、B 两个编码在此选定）
 */
public enum ManuBillPlanStatusEnum {
	PLAN("A", "计划"),
	CONFIRM("B", "确认"),
	RELEASE("C", "下达");

	private final String value;

	private final String name;

	ManuBillPlanStatusEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 编码对应的名称；空或未知编码返回空串
	 */
	public static String getName(String value) {
		// Linear scan over the three constants.
		for (ManuBillPlanStatusEnum status : values()) {
			// Matching starts from the stored value, so null matches nothing; for example
			// getName("C") gives the RELEASE name, and getName("c") gives "" because the match is
			// case-sensitive.
			if (status.value.equals(value)) {
				return status.name;
			}
		}
		return "";
	}
}
