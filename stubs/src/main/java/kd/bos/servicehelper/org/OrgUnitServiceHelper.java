// Stand-in for the Kingdee platform's OrgUnitServiceHelper: answered from the store's orgs (bos_org). The company of
// an org is the org itself or its nearest parent ("parent") flagged "fiscompany". Business relations between orgs
// are records of "bos_orgrelation" {fromorg, fromviewtype, toorg, toviewtype}; the org structure of a view is
// "bos_org_structure" {view, org, parent}.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;

public class OrgUnitServiceHelper {

	/** The two flags are passed as the project passes them (FALSE, TRUE); they do not change the answer here. */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean flag1, Boolean flag2) {
		Map<String, Object> company = new HashMap<>();
		Set<Object> seen = new HashSet<>();
		DynamicObject org = ORMImpl.load("bos_org", orgId);
		while (org != null && seen.add(org.getPkValue())) {
			if (org.getBoolean("fiscompany")) {
				company.put("id", DynamicObject.toLong(org.getPkValue()));
				company.put("number", org.getString("number"));
				company.put("name", org.getString("name"));
				break;
			}
			org = org.getDynamicObject("parent");
		}
		return company;
	}

	public static List<Long> getFromOrgs(String toView, Long orgId, String fromView) {
		List<Long> from = new ArrayList<>();
		for (DynamicObject r : ORMImpl.loadAll("bos_orgrelation")) {
			if (r.getLong("toorg_id") == DynamicObject.toLong(orgId) && toView.equals(r.getString("toviewtype"))
					&& fromView.equals(r.getString("fromviewtype"))) {
				from.add(r.getLong("fromorg_id"));
			}
		}
		return from;
	}

	/** The flag is passed as the project passes it; it does not change the answer here. */
	public static List<Long> getFromOrgs(String toView, Long orgId, String fromView, boolean flag) {
		return getFromOrgs(toView, orgId, fromView);
	}

	public static List<Long> getAllToOrg(String fromView, String toView, Long orgId) {
		List<Long> to = new ArrayList<>();
		for (DynamicObject r : ORMImpl.loadAll("bos_orgrelation")) {
			if (r.getLong("fromorg_id") == DynamicObject.toLong(orgId) && fromView.equals(r.getString("fromviewtype"))
					&& toView.equals(r.getString("toviewtype"))) {
				to.add(r.getLong("toorg_id"));
			}
		}
		return to;
	}

	/** The orgs below the given ones in the view, all levels (with the given ones when includeSelf). */
	public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgs, boolean includeSelf) {
		List<Long> result = new ArrayList<>();
		if (includeSelf) {
			result.addAll(orgs);
		}
		List<DynamicObject> structure = ORMImpl.loadAll("bos_org_structure");
		List<Long> level = new ArrayList<>(orgs);
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<>();
			for (DynamicObject s : structure) {
				if (s.getLong("view_id") == DynamicObject.toLong(viewId) && level.contains(s.getLong("parent_id"))
						&& !result.contains(s.getLong("org_id"))) {
					result.add(s.getLong("org_id"));
					next.add(s.getLong("org_id"));
				}
			}
			level = next;
		}
		return result;
	}
}
