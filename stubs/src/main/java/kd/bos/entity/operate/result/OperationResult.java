// Stand-in for the Kingdee platform's OperationResult: success ids and errors of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;

public class OperationResult {
	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
		for (ValidateResult v : validateResult.getValidateErrors()) {
			all.addAll(v.getAllErrorInfo());
		}
		return all;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	/** The stand-in's operations ask the user nothing. */
	public InteractionContext getInteractionContext() {
		return null;
	}

	@Override
	public String toString() {
		return "OperationResult[success=" + success + ", message=" + message + ", ids=" + successPkIds + ", errors="
				+ getAllErrorOrValidateInfo() + "]";
	}
}
