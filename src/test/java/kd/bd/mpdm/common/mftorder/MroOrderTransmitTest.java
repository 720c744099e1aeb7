package kd.bd.mpdm.common.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.utils.MroOrderAutoTransmitUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MroOrderTransmitTest {

	private static final long MRO_TYPE = 1549849460861874176L;

	private static void mroOrder(long id, String billno, String billstatus, long project, long type, String planstatus,
			String taskstatus) {
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
		order.set("id", id);
		order.set("billno", billno);
		order.set("billstatus", billstatus);
		order.set("mroordertypeid_id", type);
		DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
		entry.set("project_id", project);
		entry.set("planstatus", planstatus);
		entry.set("taskstatus", taskstatus);
		entry.set("bizstatus", "A");
		SaveServiceHelper.save(new DynamicObject[] { order });
	}

	private static String billstatus(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "pom_mroorder").getString("billstatus");
	}

	@Test
	void ord20AutoTransmitSubmitAuditTransmit() {
		mroOrder(1L, "WX-1", "A", 77L, 0L, "A", "A");
		assertEquals("", MroOrderAutoTransmitUtils.autoTransmit(Collections.singleton(77L)));
		assertEquals("C", billstatus(1L));

		DynamicObject failure = BusinessDataServiceHelper.newDynamicObject("bos_opfailure");
		failure.set("entitynumber", "pom_mroorder");
		failure.set("operation", "transmit");
		failure.set("billid", "1");
		failure.set("message", "X");
		SaveServiceHelper.save(new DynamicObject[] { failure });
		assertEquals("下达工单WX-1失败：X", MroOrderAutoTransmitUtils.autoTransmit(Collections.singleton(77L)));
	}

	@Test
	void ord20NoOrderOfProject() {
		assertEquals("", MroOrderAutoTransmitUtils.autoTransmit(Collections.singleton(999L)));
	}

	@Test
	void ord21AutoCancel() {
		mroOrder(2L, "WX-2", "B", 78L, 0L, "A", "A");
		mroOrder(3L, "WX-3", "C", 78L, 0L, "C", "B");
		assertEquals("", MroOrderAutoTransmitUtils.autoCancel(Collections.singleton(78L)));
		assertEquals("", MroOrderAutoTransmitUtils.autoCancel(Collections.singleton(998L)));
	}

	@Test
	void ord22AutoEndWorkOnlyMroType() {
		mroOrder(4L, "WX-4", "C", 79L, MRO_TYPE, "C", "B");
		mroOrder(5L, "WX-5", "A", 79L, 5L, "A", "A");
		assertEquals("", MroOrderAutoTransmitUtils.autoEndWork(Collections.singleton(79L)));
		assertEquals("A", billstatus(5L));
	}
}
