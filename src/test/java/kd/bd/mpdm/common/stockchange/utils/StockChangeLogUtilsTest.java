/*
 * Tests how StockChangeLogUtils turns old and new values into text on a log entry row. Booleans
 * become localized words, and decimals are rendered with the given precision. Changes are written
 * as old->new with an arrow when the value rises, JSON auxiliary properties as key:old->new, and
 * supply and issue mode codes as display names.
 */
package kd.bd.mpdm.common.stockchange.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class StockChangeLogUtilsTest {

	private static JSONObject json(String key, String value) {
		JSONObject json = new JSONObject();
		json.put(key, value);
		return json;
	}

	@Test
	void chg2RenderValues() {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("pom_xmftstocklog.entryentity");
		// The last argument is the precision, and each value pair comes back as one comma-joined
		// string.
		assertEquals("是,否", StockChangeLogUtils.getOldValueAndNewValue(true, false, "iscannegative", 2));
		assertEquals("1.2,2.5", StockChangeLogUtils.getOldValueAndNewValue(new BigDecimal("1.2345"), new BigDecimal("2.5"), "qty", 4));
		StockChangeLogUtils.repalce(new BigDecimal("10.00"), new BigDecimal("12.00"), "demandqty", row, 2);
		assertEquals("10.00->12.00 ↑", row.getString("demandqty"));
		StockChangeLogUtils.replaceJSONObject(json("颜色", "红"), json("颜色", "蓝"), "childauxpropertyid", row);
		assertEquals("颜色:红->蓝", row.getString("childauxpropertyid"));
		assertEquals("供应商", StockChangeLogUtils.replaceSupplyMode("bd_supplier"));
		assertEquals("直送", StockChangeLogUtils.replaceIssuemode("B"));

		// A null value is written as the empty-value placeholder. An empty old value gets the same
		// placeholder, and the new code B is shown by its backflush name.
		StockChangeLogUtils.addNewEntryValue(null, "remark", 2, row);
		assertEquals("无", row.getString("remark"));
		StockChangeLogUtils.repalce("", "B", "isbackflush", row, 2);
		assertEquals("无->始终倒冲", row.getString("isbackflush"));
		// 值本身含逗号
		StockChangeLogUtils.repalce("a,b", "c", "remark", row, 2);
		assertEquals("a,b->c", row.getString("remark"));
		// An empty new value shows the placeholder on the right, and the comma inside the old
		// value is kept whole.
		StockChangeLogUtils.repalce("a,b", "", "remark", row, 2);
		assertEquals("a,b->无", row.getString("remark"));
	}
}
