/*
 * Checks CheckManuOrderUtil's status rules and updates for production order rows, process plans
 * and stock bills, seeding records with CalendarSeed's obj and save. The order helper saves a
 * pom_mftorder whose rows are given as arrays. The entry helper reloads a single row by its id.
 * The tech helper builds an unsaved sfc_manftech linked to one order row. The oprs helper joins
 * one field across a saved plan's operation rows, so that results from several rows compare as one
 * string. The tests cover validation messages, operation status changes with saving, start status
 * spreading to order rows and their children, process-plan status flags, refreshing stock rows
 * from a plan, and reading app parameters.
 */
package kd.bd.mpdm.common.utils;

import static kd.bd.mpdm.common.calendar.CalendarSeed.obj;
import static kd.bd.mpdm.common.calendar.CalendarSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CheckManuOrderUtilTest {

	/**
	 * A fixed planned begin time; the expected demand and finish dates are derived from it by
	 * adding multiples of 86,400,000 ms (one day).
	 */
	private static final Date MAR1 = new Date(1709251200000L);

	/** 生产工单：每个分录 {id, pid, taskstatus, bizstatus, planstatus} */
	private static DynamicObject order(long id, boolean initBill, Object[]... entries) {
		DynamicObject order = obj("pom_mftorder", id);
		order.set("billno", "MO-" + id);
		// save returns the object it stores, so the org is saved and referenced in one expression.
		order.set("org", save(obj("bos_org", 100L)));
		order.set("isinitbill", initBill);
		// A pid of 0 marks a top-level row. mft20 gives row 302 the pid 301 to make it a child of
		// row 301.
		for (Object[] e : entries) {
			DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
			row.set("id", e[0]);
			row.set("pid", e[1]);
			row.set("taskstatus", e[2]);
			row.set("bizstatus", e[3]);
			row.set("planstatus", e[4]);
		}
		return save(order);
	}

	private static DynamicObject entry(long entryId) {
		// Finds the order that holds the row by filtering on treeentryentity.id, then picks that
		// row out of the collection. get() throws if no order row has the id.
		return BusinessDataServiceHelper.loadSingle("pom_mftorder", "id", new QFilter[] { new QFilter("treeentryentity.id", "=", entryId) })
				.getDynamicObjectCollection("treeentryentity").stream().filter(r -> r.getLong("id") == entryId).findFirst().get();
	}

	/**
	 * The plan is returned unsaved, so callers either save it or pass it straight to the util.
	 */
	private static DynamicObject tech(long id, long orderEntryId, Object[]... oprs) {
		DynamicObject tech = obj("sfc_manftech", id);
		tech.set("billno", "GX-" + id);
		// Billstatus "C" lets the plan pass the audit check; mft19 switches it to "A" to get the
		// unaudited message.
		tech.set("billstatus", "C");
		tech.set("mftentryseq", entry(orderEntryId));
		for (Object[] o : oprs) {
			DynamicObject row = tech.getDynamicObjectCollection("oprentryentity").addNew();
			row.set("id", o[0]);
			row.set("oprstatus", o[1]);
			// oprparent "1" and oprno "10" are the values reported as the sequence and operation
			// number in messages, and they match stock rows with processseq "1" and oprno "10".
			row.set("oprparent", "1");
			row.set("oprno", "10");
		}
		return tech;
	}

	private static String oprs(long techId, String field) {
		StringBuilder values = new StringBuilder();
		BusinessDataServiceHelper.loadSingle(techId, "sfc_manftech").getDynamicObjectCollection("oprentryentity")
				.forEach(r -> values.append(r.getString(field)));
		return values.toString();
	}

	@Test
	void mft18OrderEntryAllowsOperationStatusChange() {
		// Row 101 has bizstatus B and planstatus B. The task-status check rejects it with the
		// suspended-business-status message, and the biz-status check with "下达" rejects it because
		// the plan status is not released. "行号：1" is the row's sequence.
		DynamicObject order = order(1L, false, new Object[] { 101L, 0L, "A", "B", "B" });
		assertEquals("生产工单（编号：MO-1；行号：1）的业务状态为挂起，不允许改变工序状态。\n",
				CheckManuOrderUtil.checkManuOrderEntryStatus("pom_mftorder", "checkTaskStatus", "", 101L, "生产工单").toString());
		assertEquals("生产工单（编号：MO-1；行号：1）的计划状态不为下达，不允许下达。\n",
				CheckManuOrderUtil.checkManuOrderEntryStatus("pom_mftorder", "checkBizStatus", "下达", 101L, "生产工单").toString());
		// The overload that takes an already loaded order returns the same text as the one that
		// looks it up by entity key.
		assertEquals("生产工单（编号：MO-1；行号：1）的业务状态为挂起，不允许改变工序状态。\n",
				CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", "", "", order, 101L, "生产工单").toString());
		// 工单或分录已删除
		assertEquals("工序计划对应生产工单分录已被删除。",
				CheckManuOrderUtil.checkManuOrderEntryStatus("pom_mftorder", "checkTaskStatus", "", 999L, "生产工单").toString());
		// A null order gives the deleted-order message. The object-based overloads end each
		// message with "\n", while the key-based message for a missing row, shown above, does not.
		assertEquals("工序计划对应生产工单已被删除。\n",
				CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", "", "", null, 101L, "生产工单").toString());
		assertEquals("工序计划对应生产工单分录已被删除。\n",
				CheckManuOrderUtil.checkManuOrderEntryStatus("checkTaskStatus", "", "", order, 999L, "生产工单").toString());
	}

	@Test
	void mft19ChangeOperationStatus() {
		// The test later expects modifier 7, which matches the user saved here.
		save(obj("bos_user", 7L));
		order(2L, false, new Object[] { 201L, 0L, "A", "A", "C" });
		// The business type number and isprocedure=false make up the transaction type that the
		// plan carries when status changes are saved.
		DynamicObject bizType = obj("bd_biztype", 9L);
		bizType.set("number", "401");
		DynamicObject transaction = obj("mpdm_transactproduct", 8L);
		transaction.set("transactiontype", save(bizType));
		transaction.set("isprocedure", false);
		DynamicObject tech = tech(2500L, 201L, new Object[] { 2501L, "D" });
		tech.set("transactiontype", save(transaction));
		DynamicObjectCollection oprs = tech.getDynamicObjectCollection("oprentryentity");
		// The single-id overload moves operation 2501 from D to E and returns an empty message
		// list on success. It saves the plan, and order row 201 moves from task status A to B.
		assertTrue(CheckManuOrderUtil.changeEntryStatus("pom_mftorder", "E", false, "donothing_start", "2501", tech, oprs, "生产工单").isEmpty());
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(2500L, "sfc_manftech");
		assertEquals("E", stored.getDynamicObjectCollection("oprentryentity").get(0).getString("oprstatus"));
		assertEquals(7L, stored.getLong("modifier"));
		assertEquals("B", entry(201L).getString("taskstatus"));
		// The list-and-array overload applies the finish status F to the same operation.
		assertTrue(CheckManuOrderUtil.changeEntryStatus("pom_mftorder", "F", false, "donothing_finish", Arrays.asList("2501"),
				new DynamicObject[] { tech }, "生产工单").isEmpty());
		assertEquals("F", BusinessDataServiceHelper.loadSingle(2500L, "sfc_manftech").getDynamicObjectCollection("oprentryentity").get(0).getString("oprstatus"));
		// 批量：同一工序计划的多行都改状态、都作废
		DynamicObject tech2 = tech(2600L, 201L, new Object[] { 2601L, "D" }, new Object[] { 2602L, "D" });
		// The transaction type was already saved when it was set on the first plan, so it is
		// reused here as is.
		tech2.set("transactiontype", transaction);
		assertTrue(CheckManuOrderUtil.changeEntryStatus("pom_mftorder", "E", false, "donothing_start", Arrays.asList("2601", "2602"),
				new DynamicObject[] { tech2 }, "生产工单").isEmpty());
		// "EE" shows that both listed rows of the one plan were changed, in row order.
		assertEquals("EE", oprs(2600L, "oprstatus"));
		tech2.getDynamicObjectCollection("oprentryentity").forEach(r -> r.set("oprstatus", "B"));
		// An empty target status with the invalidation flag true marks the rows invalid instead of
		// changing their status; "truetrue" is oprinvalid read as a string for both rows.
		CheckManuOrderUtil.changeEntryStatus("pom_mftorder", "", true, "donothing_invalid", Arrays.asList("2601", "2602"),
				new DynamicObject[] { tech2 }, "生产工单");
		assertEquals("truetrue", oprs(2600L, "oprinvalid"));
		// 原状态不符；工序计划未审核
		assertEquals(Arrays.asList("工序状态不满足“计划”或者“计划确认”（工序计划：GX-2500；工序序列：1；工序号：10）。"),
				CheckManuOrderUtil.changeEntryStatus("pom_mftorder", "D", false, "donothing_release", "2501", tech, oprs, "生产工单"));
		// With the plan unaudited, the closing attempt returns only the unaudited message.
		tech.set("billstatus", "A");
		assertEquals(Arrays.asList("工序计划（GX-2500）未审核。"),
				CheckManuOrderUtil.changeEntryStatus("pom_mftorder", "G", false, "donothing_closed", "2501", tech, oprs, "生产工单"));
	}

	@Test
	void mft20StartPropagatesToOrderEntries() {
		// Cost-accounting start record for org 100, which the order rows also use. The initial
		// bill's expected start time is exactly one day (86,400,000 ms) before this start date.
		DynamicObject start = obj("cad_startcostaccount", 1L);
		start.set("org", obj("bos_org", 100L));
		start.set("startdate", new Date(1704038400000L));
		save(start);
		// The initial bill's row carries an inbound quantity of 3 against a base quantity of 10.
		// After the start call it is expected at task status D rather than B.
		DynamicObject init = order(4L, true, new Object[] { 401L, 0L, "A", "A", "C" });
		init.getDynamicObjectCollection("treeentryentity").get(0).set("quainwaqty", new BigDecimal(3));
		init.getDynamicObjectCollection("treeentryentity").get(0).set("baseqty", BigDecimal.TEN);
		save(init);
		// Row 302 is a child of 301, and row 303 already has task status C.
		order(3L, false, new Object[] { 301L, 0L, "A", "A", "C" }, new Object[] { 302L, 301L, "A", "A", "C" },
				new Object[] { 303L, 0L, "C", "A", "C" });
		// Lower bound for the start time stamped on ordinary rows, which must be taken at or after
		// this moment.
		Date before = new Date();
		// Row 302 is not in the id set, yet it is expected to change with its parent 301, so the
		// call reaches child rows as well.
		CheckManuOrderUtil.updateManuOrderEntryStatus2("pom_mftorder", "E", "donothing_start", new HashSet<>(Arrays.asList(401L, 301L, 303L)),
				new DynamicObject[0]);
		assertEquals("D", entry(401L).getString("taskstatus"));
		assertEquals(new Date(1703952000000L), entry(401L).getDate("startworktime"));
		for (long id : new long[] { 301L, 302L }) {
			assertEquals("B", entry(id).getString("taskstatus"));
			assertFalse(entry(id).getDate("startworktime").before(before));
		}
		// 已开工、完工的分录不变
		assertEquals("C", entry(303L).getString("taskstatus"));
		// Row 303 was already at C, so it keeps its status and gets no start time.
		assertNull(entry(303L).getDate("startworktime"));
		// The call stores the started row ids as a JSON array under this cache key. The expected
		// set holds 301 and 401 but not child 302 or row 303, and it is compared as a set because
		// the order is not fixed.
		String cached = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("standinbd-mpdm-technicstplop").get("beginWorkOrderEntryIds");
		assertEquals(new HashSet<>(Arrays.asList(301L, 401L)), new HashSet<>(JSON.parseArray(cached, Long.class)));
	}

	@Test
	void mft21TaskStatusFromOperationStatuses() {
		order(5L, false, new Object[] { 501L, 0L, "A", "A", "C" }, new Object[] { 502L, 501L, "A", "A", "C" });
		// Two operations, one at E and one at F. Given row 501 and operation 5501, the row and its
		// child 502 both end at task status D.
		save(tech(5500L, 501L, new Object[] { 5501L, "E" }, new Object[] { 5502L, "F" }));
		CheckManuOrderUtil.updateManuOrderEntryStatus("pom_mftorder", "sfc_manftech", null, null, 501L, 5501L);
		assertEquals("D", entry(501L).getString("taskstatus"));
		assertEquals("D", entry(502L).getString("taskstatus"));
		// 工单与分录ID、工序计划与工序ID都为空时直接返回
		CheckManuOrderUtil.updateManuOrderEntryStatus("pom_mftorder", "sfc_manftech", null, null, null, 5501L);
		// A zero operation id also returns early; there is no assertion, so the test only requires
		// that no exception is thrown.
		CheckManuOrderUtil.updateManuOrderEntryStatus("pom_mftorder", "sfc_manftech", null, null, 501L, 0L);
	}

	@Test
	void mft22OrderEntryProcessPlanStatus() {
		order(6L, false, new Object[] { 601L, 0L, "A", "A", "C" }, new Object[] { 602L, 0L, "A", "A", "C" });
		// Sets manftechstatus on every row in the id set.
		CheckManuOrderUtil.changeOrderManuftechstatus("pom_mftorder", "B", new HashSet<>(Arrays.asList(601L, 602L)));
		assertEquals("B", entry(601L).getString("manftechstatus"));
		assertEquals("B", entry(602L).getString("manftechstatus"));
		// The single-row overload changes only row 601.
		CheckManuOrderUtil.changeMftOrderManuftechstatus("pom_mftorder", "C", 601L);
		assertEquals("C", entry(601L).getString("manftechstatus"));
		// 工单不存在、分录集合为空
		CheckManuOrderUtil.changeMftOrderManuftechstatus("pom_mftorder", "C", 999L);
		// Neither an unknown row id nor an empty set changes anything: row 602 keeps the B from
		// the set call above.
		CheckManuOrderUtil.changeOrderManuftechstatus("pom_mftorder", "C", Collections.emptySet());
		assertEquals("B", entry(602L).getString("manftechstatus"));
	}

	@Test
	void stk22StockRowsFollowProcessPlan() {
		// App parameter for org 100 under the appid the util reads, with fwarehousesource "0".
		DynamicObject param = obj("bos_appparameter", 1L);
		param.set("appid", "064+TL0DU6T9");
		param.set("org", obj("bos_org", 100L));
		param.set("params", "{\"fwarehousesource\":\"0\"}");
		save(param);
		order(7L, false, new Object[] { 7101L, 0L, "A", "A", "C" });
		// Workcenter 71 carries warehouse 72, which the stock row is expected to receive through
		// the plan's operation.
		DynamicObject workCentre = obj("mpdm_workcentre", 71L);
		workCentre.set("warehouse", save(obj("bd_warehouse", 72L)));
		DynamicObject stock = obj("pom_mftstock", 700L);
		stock.set("billstatus", "A");
		stock.set("org", obj("bos_org", 100L));
		stock.set("orderentryid", entry(7101L));
		// The row's processseq "1" and oprno "10" match the plan operation. Its lead time of 2
		// drives the demand date, and cansendqty 1 lets the row be updated.
		DynamicObject row = stock.getDynamicObjectCollection("stockentry").addNew();
		row.set("id", 7701L);
		row.set("processseq", "1");
		row.set("oprno", "10");
		row.set("leadtime", new BigDecimal(2));
		row.set("cansendqty", BigDecimal.ONE);
		row.set("oprworkcenter", null);
		save(stock);
		DynamicObject tech = tech(7500L, 7101L, new Object[] { 7501L, "D" });
		DynamicObject opr = tech.getDynamicObjectCollection("oprentryentity").get(0);
		opr.set("oprworkcenter", save(workCentre));
		opr.set("oproperation", save(obj("mpdm_operation", 73L)));
		opr.set("oprdescription", "cut");
		opr.set("beginworkbf", true);
		opr.set("oprplanbegintime", MAR1);
		opr.set("oprplanfinishtime", new Date(MAR1.getTime() + 9 * 86400000L));
		Map<Long, DynamicObject> techs = new HashMap<>();
		techs.put(7101L, tech);
		// Takes a map from order row id to plan and a set of row ids. It returns a map from stock
		// row id to warehouse, here 7701 → 72.
		Map<Object, Object> warehouses = CheckManuOrderUtil.updateManuStock("pom_mftstock", techs, Collections.singleton(7101L));
		assertEquals(72L, ((DynamicObject) warehouses.get(7701L)).getPkValue());
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(700L, "pom_mftstock").getDynamicObjectCollection("stockentry").get(0);
		assertEquals(71L, stored.getLong("oprworkcenter"));
		assertEquals(73L, stored.getLong("workprocedureid"));
		assertEquals("cut", stored.getString("operationdesc"));
		assertTrue(stored.getBoolean("beginworkbf"));
		// The demand date is the plan begin time plus the lead time in days: MAR1 + 2 × 86,400,000
		// ms. The finish time, MAR1 + 9 days, is not used.
		assertEquals(new Date(MAR1.getTime() + 2 * 86400000L), stored.getDate("demanddate"));
		opr.set("oprdescription", "cut again");
		// Re-reads the stock bills for the given plans and copies the operation data again, so the
		// changed description reaches the stored row.
		CheckManuOrderUtil.updateMftStockByFetchBill("pom_mftstock", new DynamicObject[] { tech });
		assertEquals("cut again", BusinessDataServiceHelper.loadSingle(700L, "pom_mftstock").getDynamicObjectCollection("stockentry")
				.get(0).getString("operationdesc"));
		// 没有工序计划或工单分录；可发数量不大于 0 的分录不更新
		assertNull(CheckManuOrderUtil.updateManuStock("pom_mftstock", null, Collections.singleton(7101L)));
		// An empty row-id set also returns null.
		assertNull(CheckManuOrderUtil.updateManuStock("pom_mftstock", techs, Collections.emptySet()));
		// A fresh, unsaved row with cansendqty never set keeps an empty description. Once
		// cansendqty is 1, the same call copies "cut again".
		DynamicObject other = BusinessDataServiceHelper.newDynamicObject("pom_mftstock.stockentry");
		other.set("processseq", "1");
		other.set("oprno", "10");
		MPDMMftGenStocksUtils.updateMftStockEntry(other, tech);
		assertEquals("", other.getString("operationdesc"));
		other.set("cansendqty", BigDecimal.ONE);
		MPDMMftGenStocksUtils.updateMftStockEntry(other, tech);
		assertEquals("cut again", other.getString("operationdesc"));
	}

	@Test
	void stk26PmAppParameters() {
		// Org 200 stores fwarehousesource "1". The lookup parses the params JSON for that org into
		// a string map.
		DynamicObject param = obj("bos_appparameter", 2L);
		param.set("appid", "064+TL0DU6T9");
		param.set("org", save(obj("bos_org", 200L)));
		param.set("params", "{\"fwarehousesource\":\"1\"}");
		save(param);
		assertEquals(Collections.singletonMap("fwarehousesource", "1"), CheckManuOrderUtil.getPmAppParameterMap(200L));
	}
}
