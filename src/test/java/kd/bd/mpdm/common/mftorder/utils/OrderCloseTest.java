package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.row0;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OrderCloseTest {

	/** 工单（一条已完工、全部领料的主产品分录）及其组件清单 */
	private static void order(long id, String billstatus, DynamicObject tran, long entryId, long stockId) {
		DynamicObject order = obj("pom_mftorder", id);
		order.set("billno", "MO-" + id);
		order.set("billstatus", billstatus);
		order.set("transactiontype", tran);
		DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
		entry.set("id", entryId);
		entry.set("producttype", "C");
		entry.set("pickstatus", ManuBillPickStatusEnum.ENDWORK.getValue());
		entry.set("taskstatus", "C");
		entry.set("pid", 0L);
		entry.set("bizstatus", "A");
		DynamicObject stock = obj("pom_mftstock", stockId);
		stock.set("orderentryid", entry);
		DynamicObject row = stock.getDynamicObjectCollection("stockentry").addNew();
		row.set("iscannegative", false);
		row.set("wipqty", new BigDecimal("5"));
		row.set("actissueqty", new BigDecimal("10"));
		row.set("feedingqty", new BigDecimal("2"));
		row.set("rejectedqty", new BigDecimal("1"));
		save(order, stock);
	}

	private static DynamicObject tran(long id) {
		DynamicObject tran = obj("mpdm_transactproduct", id);
		tran.set("isautoclose", true);
		tran.set("controlscope", "A");
		tran.set("closeclear", true);
		save(tran);
		return tran;
	}

	@Test
	void ord1CloseAfterDownstreamCheck() {
		save(obj("bos_user", 11L));
		DynamicObject tran = tran(10L);
		order(100L, "C", tran, 1001L, 500L);
		order(101L, "C", tran, 1002L, 501L);
		// 101 的分录有未审核的生产领料单
		DynamicObject pick = obj("im_mdc_mftproorder", 800L);
		pick.set("billstatus", "A");
		pick.set("biztype", saved("bd_biztype", 320L, "320"));
		pick.set("invscheme", saved("im_invscheme", 999L, "999"));
		pick.getDynamicObjectCollection("billentry").addNew().set("manuentryid", 1002L);
		save(pick);

		Map<Long, ?> info = OrderCloseTplUtils.checkPushInfoAndClose(new HashSet<>(Arrays.asList(1001L, 1002L)), "1", true, "1");

		assertEquals(Collections.singletonMap(1002L, Collections.singletonList("存在未审核的生产领料单。")), info);
		DynamicObject closed = row0("pom_mftorder", 100L, "treeentryentity");
		assertEquals("C", closed.getString("bizstatus"));
		assertEquals(11L, closed.getLong("closer"));
		assertEquals("A", row0("pom_mftorder", 101L, "treeentryentity").getString("bizstatus"));
		DynamicObject stockRow = row0("pom_mftstock", 500L, "stockentry");
		assertEquals(0, stockRow.getBigDecimal("wipqty").signum());
		assertEquals(11, stockRow.getBigDecimal("useqty").intValue());
		assertEquals(5, row0("pom_mftstock", 501L, "stockentry").getBigDecimal("wipqty").intValue());
		assertEquals(2, BusinessDataServiceHelper.load("bos_eventrecord", "eventnumber", null).length);
	}

	@Test
	void ord1NothingToClose() {
		assertTrue(OrderCloseTplUtils.checkPushInfoAndClose(null, "1", true, "1").isEmpty());
		assertTrue(OrderCloseTplUtils.checkPushInfoAndClose(Collections.emptySet(), "1", true, "1").isEmpty());
		order(102L, "A", tran(12L), 1003L, 502L);
		assertTrue(OrderCloseTplUtils.checkPushInfoAndClose(Collections.singleton(1003L), "1", true, "1").isEmpty());
		assertEquals("A", row0("pom_mftorder", 102L, "treeentryentity").getString("bizstatus"));
	}

	@Test
	void ord2EntityNames() {
		assertEquals(Arrays.asList("om_mftorder", "om_mftstock", "im_mdc_omoutbill"), names(OrderCloseUtils.setEntityName("om_mftorder")));
		assertEquals(Arrays.asList("pom_mftorder", "pom_mftstock", "im_mdc_mftproorder"), names(OrderCloseUtils.setEntityName(null)));
	}

	private static Object names(Map<String, String> m) {
		return Arrays.asList(m.get("orderEntity"), m.get("stockEntity"), m.get("reqoutEntity"));
	}
}
