// Stand-in for the Kingdee platform's SystemParamServiceHelper. Parameters are data in the store, saved by a caller
// like any other entity: app parameters in "bos_appparameter" {appid, org, viewtype, actbookid, params (JSON text)},
// bill parameters in "bos_billparameter" {formid, params (JSON text)}.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.impl.ORMImpl;

public class SystemParamServiceHelper {

	public static Map<String, Object> loadAppParameterFromCache(AppParam p) {
		Map<String, Object> params = new HashMap<>();
		for (DynamicObject row : ORMImpl.loadAll("bos_appparameter")) {
			if (row.getString("appid").equals(p.getAppId()) && row.getLong("org_id") == DynamicObject.toLong(p.getOrgId())
					&& matches(row.getString("viewtype"), p.getViewType())
					&& (row.getLong("actbookid") == 0 || row.getLong("actbookid") == DynamicObject.toLong(p.getActBookId()))) {
				params.putAll(JSON.parseObject(row.getString("params")));
			}
		}
		return params;
	}

	private static boolean matches(String stored, String asked) {
		return stored == null || stored.isEmpty() || asked == null || stored.equals(asked);
	}

	public static Object getBillParameter(String form, String key) {
		for (DynamicObject row : ORMImpl.loadAll("bos_billparameter")) {
			if (form.equals(row.getString("formid"))) {
				Map<String, Object> params = JSON.parseObject(row.getString("params"));
				if (params.containsKey(key)) {
					return params.get(key);
				}
			}
		}
		return null;
	}
}
