// Stand-in for the Kingdee platform's BillOpEnum: the bill operations of a charge against, with their operation keys
// (as OperationServiceHelper knows them) and display names.
package kd.bos.ext.scmc.chargeagainst.consts;

public enum BillOpEnum {
	SAVE("save", "保存"), SUBMIT("submit", "提交"), AUDIT("audit", "审核"), UNSUBMIT("unsubmit", "撤销"),
	UNAUDIT("unaudit", "反审核"), DELETE("delete", "删除");

	private final String opKey;
	private final String opName;

	BillOpEnum(String opKey, String opName) {
		this.opKey = opKey;
		this.opName = opName;
	}

	public String getOpKey() {
		return opKey;
	}

	public String getOpName() {
		return opName;
	}
}
