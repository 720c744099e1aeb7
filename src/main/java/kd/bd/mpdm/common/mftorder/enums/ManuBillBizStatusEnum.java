/*
 * Maps the order-entry business status codes A to D to display names.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单分录业务状态：A 开立、B 挂起、C 关闭、D 结案
 */
public enum ManuBillBizStatusEnum {
	OPEN("A", "开立"),
	SUSPEND("B", "挂起"),
	CLOSE("C", "关闭"),
	CLOSEOUT("D", "结案");

	private final String value;

	private final String name;

	ManuBillBizStatusEnum(String value, String name) {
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
		// Scans all four constants on each call.
		for (ManuBillBizStatusEnum status : values()) {
			// The comparison is written as the constant's value equals the argument, so a null
			// argument simply matches nothing instead of throwing; for example getName("C") gives
			// the CLOSE name.
			if (status.value.equals(value)) {
				return status.name;
			}
		}
		return "";
	}
}
