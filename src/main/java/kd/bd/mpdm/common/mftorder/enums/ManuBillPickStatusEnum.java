/*
 * Maps the pick status codes A, B and C of an order entry to display names.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单分录领料状态：A 未领料、B 部分领料、C 全部领料（工单代码未给出编码，编码在此选定，各处统一使用）
 */
public enum ManuBillPickStatusEnum {
	UNPICK("A", "未领料"),
	SOMEENDWORK("B", "部分领料"),
	ENDWORK("C", "全部领料");

	private final String value;

	private final String name;

	ManuBillPickStatusEnum(String value, String name) {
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
		// values() returns a fresh array on each call, and the three constants are checked in
		// declaration order.
		for (ManuBillPickStatusEnum status : values()) {
			// Calling equals on the constant's value makes a null argument fall through to the
			// empty result; for example getName("B") gives the SOMEENDWORK name.
			if (status.value.equals(value)) {
				return status.name;
			}
		}
		return "";
	}
}
