/*
 * Tests OrderCloseTplUtils.checkPushInfoAndClose, which closes production order entries unless a
 * downstream bill blocks them, and OrderCloseUtils.setEntityName. order() saves an order with one
 * ENDWORK main-product entry and a component list whose row holds WIP 5, issued 10, fed 2 and
 * rejected 1. tran() saves a transaction type with isautoclose and closeclear set. The first test
 * mixes a closable entry, an entry blocked by an unaudited pick bill and an entry with no list. It
 * then reloads the saved data to check statuses, the closer, the cleared quantities and the event
 * records.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.named;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.row;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.row0;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.saved;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.vals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OrderCloseTest {

	/** 工单（一条已完工、全部领料的主产品分录）及其组件清单 */
	private static void order(long id, String billstatus, DynamicObject tran, long entryId, long stockId) {
		DynamicObject order = obj("pom_mftorder", id, "billno", "MO-" + id, "billstatus", billstatus, "transactiontype", tran);
		DynamicObject entry = row(order, "treeentryentity", "id", entryId, "producttype", "C", "pickstatus",
				ManuBillPickStatusEnum.ENDWORK.getValue(), "taskstatus", "C", "pid", 0L, "bizstatus", "A");
		DynamicObject stock = obj("pom_mftstock", stockId, "orderentryid", entry);
		row(stock, "stockentry", "iscannegative", false, "wipqty", new BigDecimal("5"), "actissueqty", BigDecimal.TEN, "feedingqty",
				new BigDecimal("2"), "rejectedqty", BigDecimal.ONE);
		save(order, stock);
	}

	private static DynamicObject tran(long id) {
		return saved("mpdm_transactproduct", id, "isautoclose", true, "controlscope", "A", "closeclear", true);
	}

	@Test
	void ord1CloseAfterDownstreamCheck() {
		// The closer assertion expects user id 11, so this user record is saved first.
		saved("bos_user", 11L);
		order(100L, "C", tran(10L), 1001L, 500L);
		order(101L, "C", tran(10L), 1002L, 501L);
		// 101 的分录有未审核的生产领料单
		DynamicObject pick = obj("im_mdc_mftproorder", 800L, "billstatus", "A", "biztype", named("bd_biztype", 320L, "320"), "invscheme",
				named("im_invscheme", 999L, "999"));
		row(pick, "billentry", "manuentryid", 1002L);
		save(pick);
		// 103 没有组件清单
		DynamicObject noList = obj("pom_mftorder", 103L, "billno", "MO-103", "billstatus", "C", "transactiontype", tran(10L));
		row(noList, "treeentryentity", "id", 1004L, "producttype", "C", "pickstatus", ManuBillPickStatusEnum.ENDWORK.getValue(),
				"taskstatus", "C", "pid", 0L, "bizstatus", "A");
		save(noList);

		// The returned map holds only the blocked entry, keyed by entry id with its messages. The
		// closed entries 1001 and 1004 do not appear in it.
		assertEquals(Collections.singletonMap(1002L, Collections.singletonList("存在未审核的生产领料单。")),
				OrderCloseTplUtils.checkPushInfoAndClose(new HashSet<>(Arrays.asList(1001L, 1002L, 1004L)), "1", true, "1"));
		// Order 103 has no component list, yet its entry still ends up closed.
		assertEquals("C", row0("pom_mftorder", 103L, "treeentryentity").getString("bizstatus"));
		DynamicObject closed = row0("pom_mftorder", 100L, "treeentryentity");
		assertEquals(Arrays.asList("C", 11L, "A"), Arrays.asList(closed.getString("bizstatus"), closed.getLong("closer"),
				row0("pom_mftorder", 101L, "treeentryentity").getString("bizstatus")));
		DynamicObject stockRow = row0("pom_mftstock", 500L, "stockentry");
		// The closed list's wipqty drops to 0, and its useqty of 11 equals 10 + 2 − 1 from the row
		// built in order(). The blocked list 501 keeps its WIP of 5.
		assertEquals(Arrays.asList(0, 11, 5), Arrays.asList(stockRow.getBigDecimal("wipqty").intValue(), stockRow.getBigDecimal("useqty").intValue(),
				row0("pom_mftstock", 501L, "stockentry").getBigDecimal("wipqty").intValue()));
		// Two event records are expected, the same count as the two entries that closed.
		assertEquals(2, BusinessDataServiceHelper.load("bos_eventrecord", "eventnumber", null).length);
	}

	@Test
	void ord1NothingToClose() {
		// Null and empty id sets both return an empty map rather than null.
		assertTrue(OrderCloseTplUtils.checkPushInfoAndClose(null, "1", true, "1").isEmpty());
		assertTrue(OrderCloseTplUtils.checkPushInfoAndClose(Collections.emptySet(), "1", true, "1").isEmpty());
		// An order saved with billstatus "A" is not closed and reports no message either.
		order(102L, "A", tran(12L), 1003L, 502L);
		assertTrue(OrderCloseTplUtils.checkPushInfoAndClose(Collections.singleton(1003L), "1", true, "1").isEmpty());
		assertEquals("A", row0("pom_mftorder", 102L, "treeentryentity").getString("bizstatus"));
	}

	@Test
	void ord2EntityNames() {
		String[] keys = { "orderEntity", "stockEntity", "reqoutEntity" };
		// Passing "om_mftorder" switches all three entity names to their om variants. Null yields
		// the pom order, pom list and im_mdc_mftproorder names.
		assertEquals(Arrays.asList("om_mftorder", "om_mftstock", "im_mdc_omoutbill"), vals(OrderCloseUtils.setEntityName("om_mftorder"), keys));
		assertEquals(Arrays.asList("pom_mftorder", "pom_mftstock", "im_mdc_mftproorder"), vals(OrderCloseUtils.setEntityName(null), keys));
	}
}
