/*
 * Unit tests for ManuftechCreateBillUtil, which fills plan-bill rows from routes, orders and maps.
 * Tests build route, order and bill rows in memory and save only what lookups need, such as
 * formulas, orders and users. The route test runs in call order. setOprEntryEntityValue sets the
 * operation qty that the activity formulas and setPorValue then read, so reordering those calls
 * changes the results. The later tests cover process-group rows, copying rows between plan and
 * change bills, and restructure rows.
 */
package kd.bd.mpdm.common.manuftech.utils;

import static kd.bd.mpdm.common.calendar.CalendarSeed.obj;
import static kd.bd.mpdm.common.calendar.CalendarSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ManuftechCreateBillUtilTest {

	/**
	 * Fixed instants used as the order's plan begin and end, compared only for equality.
	 */
	private static final Date BEGIN = new Date(1709222400000L);
	private static final Date END = new Date(1709568000000L);

	/**
	 * Value comparison that ignores scale, with the field and its actual value in the failure
	 * message.
	 */
	private static void assertQty(String expected, DynamicObject row, String field) {
		assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " " + row.get(field));
	}

	/**
	 * Saved so an activity's standardformula can refer to it.
	 */
	private static DynamicObject formula(long id, String text) {
		DynamicObject formula = obj("mpdm_processformula", id);
		formula.set("formula", text);
		return save(formula);
	}

	@Test
	void mft4OperationAccountingOrgFromMaps() {
		DynamicObject o1000 = obj("bos_org", 1000L);
		DynamicObject o2000 = obj("bos_org", 2000L);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
		bill.set("org", obj("bos_org", 10L));
		DynamicObjectCollection oprs = bill.getDynamicObjectCollection("oprentryentity");
		oprs.addNew().set("oprorg", obj("bos_org", 10L));
		oprs.addNew().set("oprorg", obj("bos_org", 20L));
		oprs.addNew().set("oprno", "30");
		Map<Long, Object> companies = new HashMap<>();
		companies.put(10L, 1000L);
		companies.put(20L, 2000L);
		Map<Object, DynamicObject> orgs = new HashMap<>();
		orgs.put(1000L, o1000);
		orgs.put(2000L, o2000);
		// Each oprorg id is mapped to a company id through companies, then to the org row through
		// orgs. A row whose company differs from the bill org's company (10 gives 1000) is flagged
		// cross-org. The third row has no oprorg and gets no accounting org.
		ManuftechCreateBillUtil.setOprEntryAccountingOrgValue(bill, companies, orgs);
		assertSame(o1000, oprs.get(0).getDynamicObject("opraccountingorg"));
		assertFalse(oprs.get(0).getBoolean("opriscrossesacctorg"));
		assertSame(o2000, oprs.get(1).getDynamicObject("opraccountingorg"));
		assertTrue(oprs.get(1).getBoolean("opriscrossesacctorg"));
		assertNull(oprs.get(2).getDynamicObject("opraccountingorg"));
	}

	@Test
	void mft13OrderEntriesById() {
		DynamicObject order = obj("pom_mftorder", 800L);
		order.getDynamicObjectCollection("treeentryentity").addNew().set("id", 900L);
		order.getDynamicObjectCollection("treeentryentity").get(0).set("qty", BigDecimal.TEN);
		order.getDynamicObjectCollection("treeentryentity").addNew().set("id", 901L);
		save(order);
		// Results are keyed by entry id and include only requested ids found in storage; an
		// unknown id gives an empty map.
		Map<Object, DynamicObject> found = ManuftechCreateBillUtil.getOrderEntityMap("pom_mftorder",
				Collections.singleton(900L), new HashMap<>());
		assertEquals(Collections.singleton(900L), found.keySet());
		assertEquals(10, found.get(900L).getInt("qty"));
		assertTrue(ManuftechCreateBillUtil.getOrderEntityMap("pom_mftorder", Collections.singleton(999L), new HashMap<>()).isEmpty());
	}

	@Test
	void mft14OperationActivityAndSequenceFromRoute() {
		DynamicObject unit = obj("bd_measureunits", 1L);
		unit.set("precision", 2);
		unit.set("precisionaccount", "1");
		DynamicObject route = BusinessDataServiceHelper.newDynamicObject("pdm_route");
		DynamicObject opr = route.getDynamicObjectCollection("processentry").addNew();
		opr.set("id", 301L);
		opr.set("operationno", "10");
		opr.set("parent", "1");
		opr.set("operationunit", unit);
		opr.set("headunit", unit);
		opr.set("upperratio", BigDecimal.TEN);
		opr.set("headqty", BigDecimal.ONE);
		opr.set("operationqty", new BigDecimal(2));
		opr.set("firstcheck", false);
		DynamicObject act = opr.getDynamicObjectCollection("actentryentity").addNew();
		act.set("id", 401L);
		act.set("seq", 1);
		act.set("activity", obj("mpdm_activity", 700L));
		act.set("baseqty", BigDecimal.ONE);
		// The first formula is a constant, 2*3 = 6. The second reads the activity's actqty and the
		// operation's oprqty.
		act.set("standardformula", formula(1L, "2*3"));
		DynamicObject act2 = opr.getDynamicObjectCollection("actentryentity").addNew();
		act2.set("seq", 2);
		act2.set("baseqty", new BigDecimal(3));
		act2.set("standardformula", formula(2L, "act(sfc_manftech, 'actqty') * opr(sfc_manftech, 'oprqty') / 4"));
		opr.getDynamicObjectCollection("subentryentity").addNew().set("id", 501L);
		opr.getDynamicObjectCollection("subentryentity").get(0).set("resource", 600L);
		DynamicObject material = obj("bd_material", 78L);
		material.set("masterid", obj("bd_material", 77L));
		DynamicObject orderEntry = BusinessDataServiceHelper.newDynamicObject("pom_mftorder.treeentryentity");
		orderEntry.set("baseqty", new BigDecimal(5));
		orderEntry.set("planbegintime", BEGIN);
		orderEntry.set("planendtime", END);
		orderEntry.set("material", material);
		orderEntry.set("baseunit", unit);

		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
		DynamicObject newOpr = bill.getDynamicObjectCollection("oprentryentity").addNew();
		// The expected oprqty of 10.00 equals order baseqty 5 × operationqty 2 ÷ headqty 1 at
		// precision 2. upperqty 11 adds the 10% upper ratio, and floorqty stays 10 because no
		// floor ratio is set.
		ManuftechCreateBillUtil.setOprEntryEntityValue(opr, orderEntry, newOpr);
		assertEquals("10", newOpr.getString("oprno"));
		assertEquals("A", newOpr.getString("oprstatus"));
		assertEquals(301L, newOpr.getLong("oprsourceentryid"));
		assertEquals("10.00", newOpr.getBigDecimal("oprqty").toPlainString());
		assertQty("11", newOpr, "upperqty");
		assertQty("10", newOpr, "floorqty");
		// The latest finish time is the order entry's planendtime.
		assertEquals(END, newOpr.getDate("oprlatestfinishtime"));
		// Must follow setOprEntryEntityValue, since formula 2 reads oprqty. Activity 1 gets 6, and
		// activity 2 gets 7.5, which matches baseqty 3 × oprqty 10 ÷ 4.
		ManuftechCreateBillUtil.setActSubEntryEntityValue(opr, orderEntry, newOpr);
		DynamicObjectCollection acts = newOpr.getDynamicObjectCollection("actsubentryentity");
		assertEquals(700L, acts.get(0).getLong("actactivity"));
		assertEquals(2, acts.get(1).getInt("seq"));
		assertEquals(401L, acts.get(0).getLong("sourceactid"));
		assertEquals(6, acts.get(0).getInt("actplantotalqty"));
		assertQty("7.5", acts.get(1), "actplantotalqty");
		// Resource rows copy the route resource 600 and record the source entry 501.
		assertEquals(600L, newOpr.getDynamicObjectCollection("ressubentryentity").get(0).getLong("schresource"));
		assertEquals(501L, newOpr.getDynamicObjectCollection("ressubentryentity").get(0).getLong("sourceresid"));
		DynamicObject seq = route.getDynamicObjectCollection("entryentity").addNew();
		seq.set("processseq", "1");
		seq.set("processseqtype", "A");
		DynamicObject pro = bill.getDynamicObjectCollection("proentryentity").addNew();
		// The sequence qty starts at the order's baseqty 5; setPorValue then replaces it with the
		// operation qty 10.00.
		ManuftechCreateBillUtil.setProEntryEntityValue(seq, orderEntry, pro);
		assertEquals(new BigDecimal(5), pro.getBigDecimal("processseqqty"));
		ManuftechCreateBillUtil.setPorValue(bill, "processseq");
		assertEquals("10.00", pro.getBigDecimal("processseqqty").toPlainString());
		// 序列的产出工序不在工序中：其后的序列照常赋值
		pro.set("processseqtype", "B");
		pro.set("processoutput", "99");
		DynamicObject pro2 = bill.getDynamicObjectCollection("proentryentity").addNew();
		pro2.set("processseq", "1");
		pro2.set("processseqtype", "A");
		ManuftechCreateBillUtil.setPorValue(bill, "processseq");
		assertEquals("10.00", pro2.getBigDecimal("processseqqty").toPlainString());
		// 没有公式或公式为空：不计算，数量不变
		acts.get(1).set("actstandardformula", formula(3L, " "));
		assertFalse(ManuftechCreateBillUtil.runFormula(acts.get(1)));
		acts.get(1).set("actstandardformula", null);
		assertFalse(ManuftechCreateBillUtil.runFormula(acts.get(1)));
		assertQty("7.5", acts.get(1), "actplantotalqty");
	}

	@Test
	void mft15ProcessGroupRows() {
		// Saved so that gromodifier resolves user 7.
		DynamicObject user = save(obj("bos_user", 7L));
		DynamicObject g501 = obj("mpdm_processgroup", 501L);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sfc_mromanuftech");
		DynamicObjectCollection oprs = bill.getDynamicObjectCollection("oprentryentity");
		oprs.addNew().set("oprprocessgroup", g501);
		oprs.addNew().set("oprprocessgroup", g501);
		oprs.addNew().set("oprprocessgroup", obj("mpdm_processgroup", 502L));
		// Creates one group row per distinct process group, so groups 501, 501 and 502 give two
		// rows. Each row gets status A, modifier 7 and time END.
		ManuftechCreateBillUtil.setGroEntryEntityValue(bill, END, 7L);
		DynamicObjectCollection groups = bill.getDynamicObjectCollection("groentryentity");
		assertEquals(2, groups.size());
		assertEquals("A", groups.get(1).getString("grogroupstatus"));
		assertEquals(user.getPkValue(), groups.get(0).getDynamicObject("gromodifier").getPkValue());
		assertEquals(END, groups.get(0).getDate("gromodifytime"));
		// 没有工序组的工序：工序组分录不动
		oprs.clear();
		oprs.addNew();
		ManuftechCreateBillUtil.setGroEntryEntityValue(bill, BEGIN, 7L);
		// The existing group row keeps END instead of BEGIN.
		assertEquals(END, groups.get(0).getDate("gromodifytime"));
	}

	@Test
	void mft16CopyRowsBetweenPlanAndChangeBill() {
		DynamicObject src = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
		DynamicObject srcOpr = src.getDynamicObjectCollection("oprentryentity").addNew();
		srcOpr.set("oprno", "20");
		srcOpr.set("oprqty", new BigDecimal(4));
		DynamicObject dst = BusinessDataServiceHelper.newDynamicObject("sfc_xmanftech");
		DynamicObject dstOpr = dst.getDynamicObjectCollection("oprentryentity").addNew();
		// Copies operation fields from the plan bill row to the change bill row unchanged.
		ManuftechCreateBillUtil.setOprEntryValue(srcOpr, dstOpr);
		assertEquals("20", dstOpr.getString("oprno"));
		assertEquals(new BigDecimal(4), dstOpr.getBigDecimal("oprqty"));
		// 序列来源为空不复制；活动为空时不取工序阶段
		DynamicObject dstPro = dst.getDynamicObjectCollection("proentryentity").addNew();
		ManuftechCreateBillUtil.setProEntryEntityValue(null, dstPro);
		assertTrue(dstPro.valueNames().isEmpty());
		DynamicObject srcAct = srcOpr.getDynamicObjectCollection("actsubentryentity").addNew();
		srcAct.set("actqty", BigDecimal.ONE);
		DynamicObject dstAct = dstOpr.getDynamicObjectCollection("actsubentryentity").addNew();
		ManuftechCreateBillUtil.setActSubEntryEntityValue(srcAct, dstAct);
		assertEquals(BigDecimal.ONE, dstAct.getBigDecimal("actqty"));
		assertFalse(dstAct.valueNames().contains("processstage"));
	}

	@Test
	void mft17RestructureRowFromRoute() {
		DynamicObject routeOpr = BusinessDataServiceHelper.newDynamicObject("pdm_route.processentry");
		routeOpr.set("operationno", "10");
		routeOpr.set("parent", "1");
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sfc_restructure.toentryentity");
		// From a route operation with a null second argument, the source type is B and the change
		// type is empty. The operation number and parent are copied.
		ManuftechCreateBillUtil.setRestructureOprEntryEntityValue(routeOpr, null, row);
		assertEquals("B", row.getString("tosourcetype"));
		assertEquals("", row.getString("tochangetype"));
		assertEquals("10", row.getString("tooprno"));
		assertEquals("1", row.getString("tooprparent"));
		DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("sfc_restructure.toentryentity");
		// With no route operation only tosourcetype is written.
		ManuftechCreateBillUtil.setRestructureOprEntryEntityValue(null, null, empty);
		assertEquals("[tosourcetype]", empty.valueNames().toString());
	}
}
