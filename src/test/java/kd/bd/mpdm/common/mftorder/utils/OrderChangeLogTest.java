package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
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
		DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
		entry.set("id", 1001L);
		entry.set("material", mft20);
		entry.set("qty", new BigDecimal("10"));
		entry.set("iscontrolqty", false);
		save(mft20, order);
		xbill = obj("pom_xmftorder", 200L);
		xbill.set("billno", "XMO-1");
	}

	private static DynamicObject log(String changeStatus, String changetype, DynamicObject material) {
		DynamicObject unit = obj("bd_measureunits", 2L);
		unit.set("precision", 2);
		unit.set("precisionaccount", "1");
		DynamicObject x = xbill.getDynamicObjectCollection("treeentryentity").addNew();
		x.set("seq", 1);
		x.set("changetype", changetype);
		x.set("unit", unit);
		x.set("srcbillid", "100");
		x.set("srcbillentryid", "1001");
		x.set("srcbillentryseq", 1);
		x.set("material", material);
		x.set("qty", new BigDecimal("12"));
		x.set("iscontrolqty", false);
		return XMftOrderChangeLogUtils.makeUpXMftorderChangeLog(changeStatus, xbill, x, new HashMap<>(), new Date());
	}

	@Test
	void ord19ChangeLogOfModifiedAndNewEntry() {
		DynamicObject log = log("A", "B", mft20);
		assertEquals("A", log.getString("changestatus"));
		assertEquals("B", log.getString("changetype"));
		assertEquals("XMO-1", log.getString("xbillno"));
		assertEquals(1, log.getInt("srcbillentryseq"));
		DynamicObject row = log.getDynamicObjectCollection("entryentity").get(0);
		assertEquals("10 -> 12↑", row.getString("qty"));
		assertEquals("否", row.getString("iscontrolqty"));
		assertEquals("无", row.getString("batchno"));

		// 新增分录：只记新值，序号接在源单分录之后
		DynamicObject added = log("A", "A", mft20);
		assertEquals(2, added.getInt("srcbillentryseq"));
		assertEquals("12", added.getDynamicObjectCollection("entryentity").get(0).getString("qty"));
	}

	@Test
	void ord19InputMistakes() {
		assertEquals("工单变更单第1条分录“变更类型”为空。", assertThrows(KDBizException.class, () -> log("A", "", mft20)).getMessage());
		assertEquals("变更状态未设置。", assertThrows(KDBizException.class, () -> log("", "B", mft20)).getMessage());
		DynamicObject other = obj("bd_materialmftinfo", 21L);
		assertEquals("变更单修改时生产工单与生产工单变更单物料不一致。", assertThrows(KDBizException.class, () -> log("A", "B", other)).getMessage());
	}
}
