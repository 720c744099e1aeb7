package kd.bd.mpdm.common.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bd.mpdm.common.mftorder.utils.OrderCloseTplUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderCloseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrderCloseTest {

	private static DynamicObject newObject(String entity, long id) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		return obj;
	}

	private static void save(DynamicObject... objs) {
		SaveServiceHelper.save(objs);
	}

	/** 已审核工单（一条主产品分录）及其组件清单 */
	private static DynamicObject order(long id, String billno, String billstatus, DynamicObject tran, long entryId, long stockId) {
		DynamicObject order = newObject("pom_mftorder", id);
		order.set("billno", billno);
		order.set("billstatus", billstatus);
		order.set("transactiontype", tran);
		DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
		entry.set("id", entryId);
		entry.set("producttype", "C");
		entry.set("pickstatus", ManuBillPickStatusEnum.ENDWORK.getValue());
		entry.set("taskstatus", "C");
		entry.set("pid", 0L);
		entry.set("bizstatus", "A");
		DynamicObject stock = newObject("pom_mftstock", stockId);
		stock.set("orderentryid", entry);
		DynamicObject row = stock.getDynamicObjectCollection("stockentry").addNew();
		row.set("iscannegative", false);
		row.set("wipqty", new BigDecimal("5"));
		row.set("actissueqty", new BigDecimal("10"));
		row.set("feedingqty", new BigDecimal("2"));
		row.set("rejectedqty", new BigDecimal("1"));
		save(order, stock);
		return order;
	}

	private static DynamicObject numbered(String entity, long id, String number) {
		DynamicObject obj = newObject(entity, id);
		obj.set("number", number);
		save(obj);
		return obj;
	}

	@Test
	void ord1CloseAfterDownstreamCheck() {
		DynamicObject user = newObject("bos_user", 11L);
		DynamicObject tran = newObject("mpdm_transactproduct", 10L);
		tran.set("isautoclose", true);
		tran.set("autoclosebypro", false);
		tran.set("isprocedure", false);
		tran.set("controlscope", "A");
		tran.set("closeclear", true);
		tran.set("oprstatus", "");
		tran.set("pickstatus", "");
		tran.set("taskstatus", "");
		save(user, tran);
		order(100L, "MO-001", "C", tran, 1001L, 500L);
		order(101L, "MO-002", "C", tran, 1002L, 501L);
		// MO-002 有未审核的生产领料单
		DynamicObject pick = newObject("im_mdc_mftproorder", 800L);
		pick.set("billstatus", "A");
		pick.set("biztype", numbered("bd_biztype", 320L, "320"));
		pick.set("invscheme", numbered("im_invscheme", 999L, "999"));
		pick.getDynamicObjectCollection("billentry").addNew().set("manuentryid", 1002L);
		save(pick);

		Map<Long, List<String>> info = OrderCloseTplUtils.checkPushInfoAndClose(new HashSet<>(Arrays.asList(1001L, 1002L)), "1", true, "1");

		assertEquals(Collections.singletonMap(1002L, Collections.singletonList("存在未审核的生产领料单。")), info);
		DynamicObject closed = BusinessDataServiceHelper.loadSingle(100L, "pom_mftorder").getDynamicObjectCollection("treeentryentity").get(0);
		assertEquals("C", closed.getString("bizstatus"));
		assertEquals(11L, closed.getLong("closer"));
		assertEquals("A", BusinessDataServiceHelper.loadSingle(101L, "pom_mftorder").getDynamicObjectCollection("treeentryentity").get(0).getString("bizstatus"));
		DynamicObject stockRow = BusinessDataServiceHelper.loadSingle(500L, "pom_mftstock").getDynamicObjectCollection("stockentry").get(0);
		assertEquals(0, stockRow.getBigDecimal("wipqty").signum());
		assertEquals(0, new BigDecimal("11").compareTo(stockRow.getBigDecimal("useqty")));
		assertEquals(5, BusinessDataServiceHelper.loadSingle(501L, "pom_mftstock").getDynamicObjectCollection("stockentry").get(0).getBigDecimal("wipqty").intValue());
		assertEquals(2, BusinessDataServiceHelper.load("bos_eventrecord", "eventnumber", null).length);
	}

	@Test
	void ord1NothingToClose() {
		assertTrue(OrderCloseTplUtils.checkPushInfoAndClose(null, "1", true, "1").isEmpty());
		assertTrue(OrderCloseTplUtils.checkPushInfoAndClose(Collections.emptySet(), "1", true, "1").isEmpty());
		DynamicObject tran = newObject("mpdm_transactproduct", 12L);
		tran.set("isautoclose", true);
		save(tran);
		order(102L, "MO-003", "A", tran, 1003L, 502L);
		assertTrue(OrderCloseTplUtils.checkPushInfoAndClose(Collections.singleton(1003L), "1", true, "1").isEmpty());
		assertEquals("A", BusinessDataServiceHelper.loadSingle(102L, "pom_mftorder").getDynamicObjectCollection("treeentryentity").get(0).getString("bizstatus"));
	}

	@Test
	void ord2EntityNames() {
		Map<String, String> om = OrderCloseUtils.setEntityName("om_mftorder");
		assertEquals("om_mftorder", om.get("orderEntity"));
		assertEquals("om_mftstock", om.get("stockEntity"));
		assertEquals("im_mdc_omoutbill", om.get("reqoutEntity"));
		Map<String, String> pom = OrderCloseUtils.setEntityName(null);
		assertEquals("pom_mftorder", pom.get("orderEntity"));
		assertEquals("pom_mftstock", pom.get("stockEntity"));
		assertEquals("im_mdc_mftproorder", pom.get("reqoutEntity"));
	}
}
