// Stand-in for the PDM module's BOMSearchService (called through DispatchServiceHelper): expands the BOMs stored in the
// store (pdm_mftbom, rows "entry" valid on the search date) and writes the rows to the cache region
// "mmc-fmm-bomsearch" under the key the caller reads; the answer is a JSON array [{success, key}].
package kd.mmc.pdm.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.orm.impl.ORMImpl;

public class BOMSearchService {

	private static final String REGION = "mmc-fmm-bomsearch";

	/**
	 * One request per element {bomId (or materialid), searchDate, num, configcode, showtype, ...}: the BOM's rows,
	 * and below each jump-level row the rows of its component's BOM, all levels. Key: bomId-configcode-num-date-showtype.
	 */
	public static String bomExpandForMulType(String requests) {
		JSONArray answer = new JSONArray();
		for (Object o : JSON.parseArray(requests)) {
			JSONObject p = (JSONObject) o;
			Date date = p.getDate("searchDate") == null ? new Date() : p.getDate("searchDate");
			DynamicObject bom = p.get("bomId") != null ? ORMImpl.load("pdm_mftbom", p.getLong("bomId")) : bomOf(p.getLongValue("materialid"));
			if (bom == null) {
				answer.add(fail("BOM " + p.get("bomId") + " 不存在。"));
				continue;
			}
			String key = (p.get("bomId") == null ? "" : p.getString("bomId")) + "-" + str(p.getString("configcode")) + "-"
					+ str(p.getString("num")) + "-" + time(date) + "-" + p.getString("showtype");
			answer.add(put(key, expand(bom, date, BigDecimal.ONE, BigDecimal.ONE, false, new JSONArray())));
		}
		return answer.toJSONString();
	}

	/** One request per element {id, num, time, type, routeId}: every level of the BOM. Key: id-num-date-type-routeId. */
	public static String allLevelForwardSearch(String requests) {
		JSONArray answer = new JSONArray();
		for (Object o : JSON.parseArray(requests)) {
			JSONObject p = (JSONObject) o;
			Date date = p.getDate("time") == null ? new Date() : p.getDate("time");
			DynamicObject bom = ORMImpl.load("pdm_mftbom", p.getLong("id"));
			if (bom == null) {
				answer.add(fail("BOM " + p.get("id") + " 不存在。"));
				continue;
			}
			String key = p.getString("id") + "-" + p.getBigDecimal("num") + "-" + time(date) + "-" + p.getString("type") + "-"
					+ p.getString("routeId");
			answer.add(put(key, expand(bom, date, BigDecimal.ONE, BigDecimal.ONE, true, new JSONArray())));
		}
		return answer.toJSONString();
	}

	/** Rows of the BOM valid on the date, quantities per the top product; a component's own BOM below it (jump levels only unless all). */
	private static JSONArray expand(DynamicObject bom, Date date, BigDecimal num, BigDecimal den, boolean all, JSONArray rows) {
		long parentMaterial = masterOf(bom.getDynamicObject("material"));
		for (DynamicObject e : bom.getDynamicObjectCollection("entry")) {
			Date valid = e.getDate("entryvaliddate");
			Date invalid = e.getDate("entryinvaliddate");
			if ((valid != null && valid.after(date)) || (invalid != null && !invalid.after(date))) {
				continue;
			}
			BigDecimal rowNum = num.multiply(e.getBigDecimal("entryqtynumerator"));
			BigDecimal rowDen = den.multiply(e.getBigDecimal("entryqtydenominator").signum() == 0 ? BigDecimal.ONE
					: e.getBigDecimal("entryqtydenominator"));
			JSONObject row = new JSONObject();
			row.put("entry_Id", e.getPkValue());
			row.put("id", bom.getPkValue());
			row.put("entryqtytype", e.getString("entryqtytype"));
			row.put("entryunitqty", rowNum);
			row.put("entryqtydenominator", rowDen);
			row.put("entrymaterialId", masterOf(e.getDynamicObject("entrymaterial")));
			row.put("entryscraprate", e.getBigDecimal("entryscraprate"));
			row.put("entryfixscrap", e.getBigDecimal("entryfixscrap"));
			row.put("entryisjumplevel", e.getBoolean("entryisjumplevel"));
			row.put("materialInfo", parentMaterial);
			if (e.getLong("entryconfiguredcode_id") != 0L) {
				row.put("entryConfigCode", e.getLong("entryconfiguredcode_id"));
			}
			rows.add(row);
			DynamicObject child = all || e.getBoolean("entryisjumplevel") ? bomOf(row.getLongValue("entrymaterialId")) : null;
			if (child != null && !child.getPkValue().equals(bom.getPkValue())) {
				expand(child, date, rowNum, rowDen, all, rows);
			}
		}
		return rows;
	}

	/** The first stored BOM of a material master. */
	private static DynamicObject bomOf(long master) {
		List<DynamicObject> boms = ORMImpl.loadAll("pdm_mftbom");
		for (DynamicObject bom : boms) {
			if (master != 0L && masterOf(bom.getDynamicObject("material")) == master) {
				return bom;
			}
		}
		return null;
	}

	private static long masterOf(DynamicObject material) {
		if (material == null) {
			return 0L;
		}
		DynamicObject master = material.getDynamicObject("masterid");
		return master == null ? DynamicObject.toLong(material.getPkValue()) : DynamicObject.toLong(master.getPkValue());
	}

	private static JSONObject put(String key, JSONArray rows) {
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).put(key, rows.toJSONString());
		JSONObject ok = new JSONObject();
		ok.put("success", "true");
		ok.put("key", key);
		return ok;
	}

	private static JSONObject fail(String msg) {
		JSONObject f = new JSONObject();
		f.put("success", "false");
		f.put("msg", msg);
		return f;
	}

	private static String time(Date date) {
		return MmcCommonHelper.IsBomExpandTime() ? String.valueOf(date.getTime()) : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}
}
