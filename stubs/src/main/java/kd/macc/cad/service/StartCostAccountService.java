// Stand-in for the cost-accounting module's StartCostAccountService (called through DispatchServiceHelper): answers
// from the cost-account start data in the store, records of "cad_startcostaccount" {org, costaccount, startdate}
// (the date a cost account of the org starts): per asked org that has such records, one map {orgId,
// earliestBeginDate = the earliest startdate}. The org view type is passed as the project passes it ("04"); it does
// not change the answer here.
package kd.macc.cad.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;

public class StartCostAccountService {

	public static List<Map<String, Object>> queryStartCostAccountInfoList(List<Long> orgIds, String orgViewType) {
		Map<Long, Date> earliest = new LinkedHashMap<>();
		for (DynamicObject start : ORMImpl.loadAll("cad_startcostaccount")) {
			long org = start.getLong("org_id");
			Date date = start.getDate("startdate");
			if (orgIds.contains(org) && date != null && (earliest.get(org) == null || date.before(earliest.get(org)))) {
				earliest.put(org, date);
			}
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map.Entry<Long, Date> e : earliest.entrySet()) {
			Map<String, Object> info = new HashMap<>();
			info.put("orgId", e.getKey());
			info.put("earliestBeginDate", e.getValue());
			result.add(info);
		}
		return result;
	}
}
