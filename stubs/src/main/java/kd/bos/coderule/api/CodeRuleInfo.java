// Stand-in for the Kingdee platform's CodeRuleInfo: the numbering rule of an entity (a stored "bos_coderule").
package kd.bos.coderule.api;

public class CodeRuleInfo {
	private final Object ruleId;

	public CodeRuleInfo(Object ruleId) {
		this.ruleId = ruleId;
	}

	public Object getRuleId() {
		return ruleId;
	}
}
