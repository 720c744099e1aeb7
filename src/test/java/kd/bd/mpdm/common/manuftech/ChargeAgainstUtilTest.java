/*
 * Runs the charge-off flow on process report bills stored through the data service. report() saves
 * an audited bill with two summary rows. The first test charges off one row and checks the new CX
 * bill, its link back to the source row, the source row flag, the scmc_calog status and the event
 * record. The second test checks remark handling when the reason is empty. It then makes a later
 * step fail, so that the bill and the row flag roll back while the log records the failure.
 */
package kd.bd.mpdm.common.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ChargeAgainstUtilTest {

	/**
	 * Fixed instant used as both dates passed to the service; the tests only compare it for
	 * equality.
	 */
	private static final Date D = new Date(1709596800000L);

	/**
	 * Saves a bill in status C with rows id+1 and id+2, carrying seq 1 and 2. Row qty is 15 - 5*i,
	 * so the rows get 10 and 5.
	 */
	private static DynamicObject report(String entity, long id, String billno) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("id", id);
		bill.set("billno", billno);
		bill.set("billstatus", "C");
		for (int i = 1; i <= 2; i++) {
			DynamicObject row = bill.getDynamicObjectCollection("sumentry").addNew();
			row.set("id", id + i);
			row.set("seq", i);
			row.set("qty", BigDecimal.valueOf(15 - 5 * i));
			row.set("ischargeoffed", false);
			// Only sfc bills get an oprentryid; prop bills lack the process row, which the
			// rollback case depends on.
			if (entity.startsWith("sfc")) {
				row.set("oprentryid", 0L);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	/**
	 * Returns the single stored object whose field equals value; the rollback test relies on
	 * getting null when nothing matches.
	 */
	private static DynamicObject stored(String entity, String field, Object value) {
		return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[] { new QFilter(field, "=", value) });
	}

	@Test
	void mft1ChargeAgainstReportRow() {
		DynamicObject src = report("sfc_processreportbill", 500L, "RPT001");
		// The "1" argument picks the row with seq 1, and the new bill number is CX-<source
		// billno>-<that seq>.
		assertEquals("CX-RPT001-1", ChargeAgainstUtil.startCaService(src, "1", "wrong qty", D, D));
		DynamicObject ca = stored("sfc_processreportbill", "billno", "CX-RPT001-1");
		assertEquals("C", ca.getString("billstatus"));
		assertEquals("冲销RPT001，原因为:wrong qty", ca.getString("remark"));
		assertTrue(ca.getBoolean("ischargeoff"));
		assertEquals(D, ca.getDate("bookdate"));
		DynamicObjectCollection rows = ca.getDynamicObjectCollection("sumentry");
		assertEquals(1, rows.size());
		// The charge-off row holds the negated qty of source row 1 (10 becomes -10); compareTo is
		// used so scale differences don't matter.
		assertEquals(0, BigDecimal.valueOf(-10).compareTo(rows.get(0).getBigDecimal("qty")));
		// The link points at source bill 500 and source entry 501, which is id + seq 1.
		DynamicObject link = rows.get(0).getDynamicObjectCollection("sumentry_lk").get(0);
		assertEquals(500L, link.getLong("sumentry_lk_sbillid"));
		assertEquals(501L, link.getLong("sumentry_lk_sid"));
		DynamicObjectCollection srcRows = stored("sfc_processreportbill", "id", 500L).getDynamicObjectCollection("sumentry");
		// Only the charged-off source row is flagged; row 2 stays unflagged.
		assertTrue(srcRows.get(0).getBoolean("ischargeoffed"));
		assertFalse(srcRows.get(1).getBoolean("ischargeoffed"));
		// castatus is "1" after success, while the failed run below leaves "3".
		assertEquals("1", stored("scmc_calog", "casourceid", 500L).getString("castatus"));
		assertTrue(stored("bos_eventrecord", "eventnumber", "mpdm_processreportchargeAgainst").getString("params")
				.contains("\"billid\":[]"));
	}

	@Test
	void mft1EmptyReasonAndRollbackWhenAStepFails() {
		report("sfc_processreportbill", 510L, "RPT002");
		// With an empty reason the remark omits the "，原因为:" suffix.
		ChargeAgainstUtil.startCaServiceOp(stored("sfc_processreportbill", "id", 510L), "2", "", D, D);
		assertEquals("冲销RPT002", stored("sfc_processreportbill", "billno", "CX-RPT002-2").getString("remark"));
		// 流程汇报行没有工序行：保存、提交、审核之后更新工序计划失败，冲销回滚
		DynamicObject src = report("prop_processreportbill", 520L, "RPT003");
		// The service throws KDBizException after save, submit and audit have already run. The
		// following asserts show that no CX bill and no source flag survive.
		assertThrows(KDBizException.class, () -> ChargeAgainstUtil.startCaServiceOp(src, "1", "r", D, D));
		assertNull(stored("prop_processreportbill", "billno", "CX-RPT003-1"));
		assertFalse(stored("prop_processreportbill", "id", 520L).getDynamicObjectCollection("sumentry").get(0)
				.getBoolean("ischargeoffed"));
		assertEquals("3", stored("scmc_calog", "casourceid", 520L).getString("castatus"));
	}
}
