// Stand-in for the Kingdee platform's OperateErrorInfo: one error of an operation, for one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
	private final String errorCode;
	private final ErrorLevel level;
	private final Object pkValue;
	private String message;
	private String title;

	public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
		this.errorCode = errorCode;
		this.level = level;
		this.pkValue = pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return errorCode + "/" + level + "/" + pkValue + ": " + (title == null ? "" : title + " ") + message;
	}
}
