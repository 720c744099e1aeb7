/*
 * Exercises XMftOrderChangeLogUtils.makeUpXMftorderChangeLog, which turns one change-bill entry
 * row into a change-log object compared against its source order entry. seed saves order 100,
 * whose entry 1001 holds material 20 and qty 10, and builds change bill XMO-1, which is never
 * saved. Each log call appends one more row to that shared bill pointing back to entry 1001 with
 * qty 12. The tests check the texts in the resulting log and the exception messages for bad input.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.row;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

class OrderChangeLogTest {

	private static DynamicObject mft20;
	private static DynamicObject xbill;

	@BeforeAll
	static void seed() {
		mft20 = obj("bd_materialmftinfo", 20L);
		DynamicObject order = obj("pom_mftorder", 100L);
		// The source qty of 10 is the "before" value that the change row's qty of 12 is compared
		// against.
		row(order, "treeentryentity", "id", 1001L, "material", mft20, "qty", BigDecimal.TEN, "iscontrolqty", false);
		save(mft20, order);
		// xbill is shared by every test and stays unsaved, so each log or row call adds another
		// entry to it.
		xbill = obj("pom_xmftorder", 200L, "billno", "XMO-1");
	}

	/**
	 * When material differs from the source entry's material 20, ord19InputMistakes expects the
	 * material-mismatch error.
	 */
	private static DynamicObject log(String changeStatus, String changetype, DynamicObject material) {
		DynamicObject x = row(xbill, "treeentryentity", "seq", 1, "changetype", changetype, "unit",
				obj("bd_measureunits", 2L, "precision", 2, "precisionaccount", "1"), "srcbillid", "100", "srcbillentryid", "1001",
				"srcbillentryseq", 1, "material", material, "qty", new BigDecimal("12"), "iscontrolqty", false);
		return XMftOrderChangeLogUtils.makeUpXMftorderChangeLog(changeStatus, xbill, x, new HashMap<>(), new Date());
	}

	@Test
	void ord19ChangeLogOfModifiedAndNewEntry() {
		DynamicObject log = log("A", "B", mft20);
		DynamicObject row = log.getDynamicObjectCollection("entryentity").get(0);
		// With change type "B", qty is written as old value, arrow and new value, plus an up mark
		// because 12 is above 10. A false flag reads "否" and an unset batch number reads "无".
		assertEquals(Arrays.asList("A", "B", "XMO-1", "1", "10 -> 12↑", "否", "无"), Arrays.asList(log.getString("changestatus"),
				log.getString("changetype"), log.getString("xbillno"), log.getString("srcbillentryseq"), row.getString("qty"),
				row.getString("iscontrolqty"), row.getString("batchno")));

		// 新增分录：只记新值，序号接在源单分录之后
		DynamicObject added = log("A", "A", mft20);
		// With change type "A", the seq is expected to be 2, which follows the source order's
		// single entry.
		assertEquals(2, added.getInt("srcbillentryseq"));
		assertEquals("12", added.getDynamicObjectCollection("entryentity").get(0).getString("qty"));

		// 源单分录没有的日期
		DynamicObject x = row(xbill, "treeentryentity", "seq", 2, "changetype", "B", "srcbillid", "100", "srcbillentryid", "1001",
				"srcbillentryseq", 1, "material", mft20, "planbegintime", new Date(1709251200000L));
		DynamicObject dated = XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("A", xbill, x, new HashMap<>(), new Date());
		assertEquals("无 -> 2024/03/01 00:00", dated.getDynamicObjectCollection("entryentity").get(0).getString("planbegintime"));
	}

	@Test
	void ord19InputMistakes() {
		// Each expected message maps to one bad input: an empty change type, an empty change
		// status, and material 21 where the source entry has 20.
		assertEquals("工单变更单第1条分录“变更类型”为空。", assertThrows(KDBizException.class, () -> log("A", "", mft20)).getMessage());
		assertEquals("变更状态未设置。", assertThrows(KDBizException.class, () -> log("", "B", mft20)).getMessage());
		DynamicObject other = obj("bd_materialmftinfo", 21L);
		assertEquals("变更单修改时生产工单与生产工单变更单物料不一致。", assertThrows(KDBizException.class, () -> log("A", "B", other)).getMessage());
	}
}
