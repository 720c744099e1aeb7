/*
 * Holds one column of a manufacturing-order change log as a name and a single combined old-to-new
 * string. The stockchange package has its own ChangeObject that keeps the old and new values
 * apart.
 */
package kd.bd.mpdm.common.mftorder.entity;

/**
 * 生产工单变更日志的一列：列名（日志字段）与“旧值 -> 新值”的组合值
 */
public class ChangeObject {

	private String colName;

	private String combinValue;

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getCombinValue() {
		return combinValue;
	}

	public void setCombinValue(String combinValue) {
		this.combinValue = combinValue;
	}
}
