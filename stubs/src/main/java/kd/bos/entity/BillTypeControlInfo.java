// Stand-in for the Kingdee platform's BillTypeControlInfo: how bill types control one field (must-input, its name).
package kd.bos.entity;

public class BillTypeControlInfo {
	private final String fieldName;
	private final boolean mustInput;

	public BillTypeControlInfo(String fieldName, boolean mustInput) {
		this.fieldName = fieldName;
		this.mustInput = mustInput;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public String getFieldName() {
		return fieldName;
	}
}
