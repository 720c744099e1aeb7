// Stand-in for the Kingdee platform's CodeRuleServiceHelper: numbering rules are records of "bos_coderule"
// {bizobject (entity number), org (empty = every org), prefix, length, serial}; a number is the prefix and the
// rule's next serial (kept in the record), padded to length. No rule stored: no rule, no number.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;

public class CodeRuleServiceHelper {

	public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
		for (DynamicObject rule : ORMImpl.loadAll("bos_coderule")) {
			long org = rule.getLong("org_id");
			if (entity.equals(rule.getString("bizobject")) && (org == 0L || String.valueOf(org).equals(orgId))) {
				return new CodeRuleInfo(rule.getPkValue());
			}
		}
		return null;
	}

	/**
	 * The bill is not read here, so a number is only prefix and serial. The platform's rules can
	 * also take segments from the bill's fields.
	 */
	public static synchronized String getNumber(CodeRuleInfo info, DynamicObject obj) {
		DynamicObject rule = ORMImpl.load("bos_coderule", info.getRuleId());
		long serial = rule.getLong("serial") + 1;
		rule.set("serial", serial);
		ORMImpl.save(rule);
		String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
		int length = rule.getInt("length");
		return prefix + (length > 0 ? String.format("%0" + length + "d", serial) : String.valueOf(serial));
	}

	public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
		CodeRuleInfo info = getCodeRule(entity, obj, orgId);
		if (info == null) {
			return null;
		}
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++) {
			numbers[i] = getNumber(info, obj);
		}
		return numbers;
	}
}
