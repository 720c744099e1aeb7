/*
 * Checks MroOrderAutoTransmitUtils, which acts on pom_mroorder orders found through the project id
 * on their entries and returns failure text, or "" when nothing fails. Each mroOrder call saves
 * one order with a single entry. Failures are seeded as bos_opfailure records keyed by entity,
 * operation and bill id, and the returned strings are built from them.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.load;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.row;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class MroOrderTransmitTest {

	private static void mroOrder(long id, String billstatus, long project, long type, String planstatus, String taskstatus) {
		// The bill number is "WX-" + id, and it appears in the returned failure text.
		DynamicObject order = obj("pom_mroorder", id, "billno", "WX-" + id, "billstatus", billstatus, "mroordertypeid_id", type);
		// The single entry holds the project, the plan and task statuses, and bizstatus "A".
		row(order, "treeentryentity", "project_id", project, "planstatus", planstatus, "taskstatus", taskstatus, "bizstatus", "A");
		save(order);
	}

	@Test
	void ord20AutoTransmitSubmitAuditTransmit() {
		mroOrder(1L, "A", 77L, 0L, "A", "A");
		assertEquals("", MroOrderAutoTransmitUtils.autoTransmit(Collections.singleton(77L)));
		// The draft order for project 77 ends with billstatus "C", and autoTransmit returns no
		// failure text.
		assertEquals("C", load("pom_mroorder", 1L).getString("billstatus"));
		saved("bos_opfailure", 90L, "entitynumber", "pom_mroorder", "operation", "transmit", "billid", "1", "message", "X");
		// Once a transmit failure exists for bill 1, the result reads "transmitting order WX-1
		// failed: X".
		assertEquals("下达工单WX-1失败：X", MroOrderAutoTransmitUtils.autoTransmit(Collections.singleton(77L)));
	}

	@Test
	void ord20NoOrderOfProject() {
		// A project that no order references gives "".
		assertEquals("", MroOrderAutoTransmitUtils.autoTransmit(Collections.singleton(999L)));
	}

	@Test
	void ord21AutoCancel() {
		mroOrder(2L, "B", 78L, 0L, "A", "A");
		mroOrder(3L, "C", 78L, 0L, "C", "B");
		assertEquals("", MroOrderAutoTransmitUtils.autoCancel(Collections.singleton(78L)));
		assertEquals("", MroOrderAutoTransmitUtils.autoCancel(Collections.singleton(998L)));
		mroOrder(11L, "B", 80L, 0L, "A", "A");
		mroOrder(12L, "C", 80L, 0L, "C", "B");
		saved("bos_opfailure", 91L, "entitynumber", "pom_mroorder", "operation", "invalid", "billid", "11", "message", "X");
		saved("bos_opfailure", 92L, "entitynumber", "pom_mroorder", "operation", "cancel", "billid", "12", "message", "Y");
		// The invalid failure of order 11 and the cancel failure of order 12 are concatenated in
		// that order with no separator.
		assertEquals("作废工单WX-11失败：X取消工单WX-12失败：Y", MroOrderAutoTransmitUtils.autoCancel(Collections.singleton(80L)));
	}

	@Test
	void ord22AutoEndWorkOnlyMroType() {
		mroOrder(4L, "C", 79L, 1549849460861874176L, "C", "B");
		mroOrder(5L, "A", 79L, 5L, "A", "A");
		assertEquals("", MroOrderAutoTransmitUtils.autoEndWork(Collections.singleton(79L)));
		// Order 5, whose type id is 5, keeps billstatus "A".
		assertEquals("A", load("pom_mroorder", 5L).getString("billstatus"));
	}
}
