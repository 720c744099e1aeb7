// Stand-in for the planning module's IPlanScopeService (called through DispatchServiceHelper): whether planning scope
// is on (app parameter "isenableplanscope" of app "msplan", no org) and the default supply org / warehouse / location
// of a component, taken by the production info's "invinfosrc": A the BOM entry, C or D the manufacturing version
// (sup* fields; D falls back to the production info without a version warehouse), otherwise the production info.
package kd.mpscmm.msplan.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class IPlanScopeService {

	public static Boolean isEnablePlanScope() {
		Object on = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("msplan", 0L)).get("isenableplanscope");
		return Boolean.TRUE.equals(on) || "true".equals(String.valueOf(on));
	}

	public static Map<String, Long> getDefSupplierInfoConsiderInterAssist(DynamicObject bomEntry, DynamicObject mftInfo,
			DynamicObject org, DynamicObject interAssistType, DynamicObject manuVersion) {
		Map<String, Long> info = new HashMap<>();
		if (mftInfo == null) {
			return info;
		}
		String src = mftInfo.getString("invinfosrc");
		if ("A".equals(src) && bomEntry != null) {
			put(info, bomEntry, "entrysupplyorg", "entrywarehouse", "entrylocation");
		} else if (("C".equals(src) || "D".equals(src)) && manuVersion != null
				&& ("C".equals(src) || manuVersion.getLong("supwarehouseid_id") != 0L)) {
			put(info, manuVersion, "supstockorgid", "supwarehouseid", "suplocationid");
		} else {
			put(info, mftInfo, "supplyorgunitid", "warehouse", "location");
		}
		return info;
	}

	/** The parameters were put by the caller in the default cache region under this key (id maps as JSON). */
	public static Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(String cacheKey) {
		Map<String, String> params = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get(cacheKey);
		Map<String, Map<String, Long>> result = new HashMap<>();
		if (params == null) {
			return result;
		}
		JSONObject bomEntries = JSON.parseObject(params.get("bomEntryIdMap"));
		JSONObject mftInfos = JSON.parseObject(params.get("entrymaterialIdMap"));
		JSONObject orgs = JSON.parseObject(params.get("entrysupplyorgIdMap"));
		JSONObject versions = JSON.parseObject(params.get("manuVersiontIdMap"));
		for (String key : mftInfos.keySet()) {
			result.put(key, getDefSupplierInfoConsiderInterAssist(ORMImpl.resolve("pdm_mftbom.entry", bomEntries.get(key)),
					ORMImpl.load("bd_materialmftinfo", mftInfos.get(key)), ORMImpl.load("bos_org", orgs.get(key)), null,
					ORMImpl.load("pdm_manuversion", versions.get(key))));
		}
		return result;
	}

	private static void put(Map<String, Long> info, DynamicObject from, String org, String warehouse, String location) {
		info.put("entrysupplyorg", from.getLong(org + "_id"));
		info.put("entrysupplyorgunitid", from.getLong(org + "_id"));
		info.put("entrywarehouse", from.getLong(warehouse + "_id"));
		info.put("entrylocation", from.getLong(location + "_id"));
	}
}
