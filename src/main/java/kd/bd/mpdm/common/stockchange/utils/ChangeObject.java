/*
 * Holds one changed component list entry field with its old and new values kept apart, as plain
 * Objects in whatever type the field holds.
 */
package kd.bd.mpdm.common.stockchange.utils;

/**
 * 组件清单变更日志的一列：分录字段名、旧值与新值
 */
public class ChangeObject {

	private String colName;

	/**
	 * Stays null until set, so null cannot tell an unset value apart from a field whose old value
	 * was null.
	 */
	private Object oldValue;

	private Object newValue;

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public void setOldValue(Object oldValue) {
		this.oldValue = oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public void setNewValue(Object newValue) {
		this.newValue = newValue;
	}
}
