// Stand-in for the Kingdee platform's CodeRuleServiceHelper: not written yet (compile only).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
	public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
