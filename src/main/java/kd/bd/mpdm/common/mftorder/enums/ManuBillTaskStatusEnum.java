/*
 * Maps task status codes to display names, covering the general codes A to D and the
 * maintenance-order codes G and H.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单分录任务状态：A 未开工、B 已开工、C 完工、D 部分完工；维修工单 G 未开工、H 挂起
 */
public enum ManuBillTaskStatusEnum {
	UNSTART("A", "未开工"),
	START("B", "已开工"),
	ENDWORK("C", "完工"),
	SOMEENDWORK("D", "部分完工"),
	MROUNSTART("G", "未开工"),
	MROSUSPEND("H", "挂起");

	private final String value;

	private final String name;

	ManuBillTaskStatusEnum(String value, String name) {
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
		// Scans all six constants in order.
		for (ManuBillTaskStatusEnum status : values()) {
			// UNSTART and MROUNSTART carry the same name text, so getName("A") and getName("G")
			// return equal strings. The codes themselves stay distinct.
			if (status.value.equals(value)) {
				return status.name;
			}
		}
		return "";
	}
}
