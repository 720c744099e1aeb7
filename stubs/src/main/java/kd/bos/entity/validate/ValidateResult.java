// Stand-in for the Kingdee platform's ValidateResult: the errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
	private final String validatorKey;
	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public ValidateResult(String validatorKey) {
		this.validatorKey = validatorKey;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}

	public String getValidatorKey() {
		return validatorKey;
	}
}
