package kd.bd.mpdm.common.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.utils.XMftOrderChangeLogUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrderChangeLogTest {

	private static DynamicObject mft20;
	private static DynamicObject xbill;

	private static DynamicObject newObject(String entity, long id) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		return obj;
	}

	@BeforeAll
	static void seed() {
		mft20 = newObject("bd_materialmftinfo", 20L);
		DynamicObject order = newObject("pom_mftorder", 100L);
		order.set("billno", "MO-001");
		DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
		entry.set("id", 1001L);
		entry.set("seq", 1);
		entry.set("material", mft20);
		entry.set("qty", new BigDecimal("10"));
		entry.set("iscontrolqty", false);
		SaveServiceHelper.save(new DynamicObject[] { mft20, order });
		xbill = newObject("pom_xmftorder", 200L);
		xbill.set("billno", "XMO-1");
		xbill.set("billdate", new Date());
	}

	private static DynamicObject xentry(String changetype, DynamicObject material) {
		DynamicObject unit = newObject("bd_measureunits", 2L);
		unit.set("precision", 2);
		unit.set("precisionaccount", "1");
		DynamicObject x = xbill.getDynamicObjectCollection("treeentryentity").addNew();
		x.set("seq", 1);
		x.set("changetype", changetype);
		x.set("unit", unit);
		x.set("srcbillid", "100");
		x.set("srcbillno", "MO-001");
		x.set("srcbillentryid", "1001");
		x.set("srcbillentryseq", 1);
		x.set("material", material);
		x.set("producttype", "C");
		x.set("qty", new BigDecimal("12"));
		x.set("iscontrolqty", false);
		return x;
	}

	@Test
	void ord19ChangeLogOfModifiedAndNewEntry() {
		DynamicObject log = XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("A", xbill, xentry("B", mft20), new HashMap<>(), new Date());
		assertEquals("A", log.getString("changestatus"));
		assertEquals("B", log.getString("changetype"));
		assertEquals("XMO-1", log.getString("xbillno"));
		assertEquals(1, log.getInt("srcbillentryseq"));
		DynamicObject row = log.getDynamicObjectCollection("entryentity").get(0);
		assertEquals("10 -> 12↑", row.getString("qty"));
		assertEquals("否", row.getString("iscontrolqty"));
		assertEquals("无", row.getString("batchno"));

		// 新增分录：只记新值，序号接在源单分录之后
		DynamicObject added = XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("A", xbill, xentry("A", mft20), new HashMap<>(), new Date());
		assertEquals(2, added.getInt("srcbillentryseq"));
		assertEquals("12", added.getDynamicObjectCollection("entryentity").get(0).getString("qty"));
	}

	@Test
	void ord19InputMistakes() {
		KDBizException e = assertThrows(KDBizException.class,
				() -> XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("A", xbill, xentry("", mft20), new HashMap<>(), new Date()));
		assertEquals("工单变更单第1条分录“变更类型”为空。", e.getMessage());
		e = assertThrows(KDBizException.class,
				() -> XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("", xbill, xentry("B", mft20), new HashMap<>(), new Date()));
		assertEquals("变更状态未设置。", e.getMessage());
		DynamicObject other = newObject("bd_materialmftinfo", 21L);
		e = assertThrows(KDBizException.class,
				() -> XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("A", xbill, xentry("B", other), new HashMap<>(), new Date()));
		assertEquals("变更单修改时生产工单与生产工单变更单物料不一致。", e.getMessage());
	}
}
