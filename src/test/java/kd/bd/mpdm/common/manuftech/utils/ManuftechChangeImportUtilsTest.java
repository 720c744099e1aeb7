/*
 * Tests two steps of importing a change bill (sfc_xmanftech). setOprEntryEntity merges operation
 * rows from the original plan bill. autoFillManftchChange recomputes accounting and purchase orgs,
 * quantities and process-sequence values. The helpers build unsaved units and order entries, plus
 * saved orgs and an org relation that the recompute looks up. assertQty compares by value, so
 * expected results like 10 and 10.00 both pass.
 */
package kd.bd.mpdm.common.manuftech.utils;

import static kd.bd.mpdm.common.calendar.CalendarSeed.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ManuftechChangeImportUtilsTest {

	/**
	 * Fixed instants compared only for equality, as the plan start and finish times.
	 */
	private static final Date BEGIN = new Date(1709251200000L);
	private static final Date END = new Date(1709370000000L);

	/**
	 * Unit with precision 2, which gives the two decimal places seen in results such as "10.00".
	 */
	private static DynamicObject unit(long id) {
		DynamicObject unit = obj("bd_measureunits", id);
		unit.set("precision", 2);
		unit.set("precisionaccount", "1");
		return unit;
	}

	/**
	 * Saves an org; parent may be null, and fiscompany marks a company.
	 */
	private static DynamicObject org(long id, DynamicObject parent, boolean company) {
		DynamicObject org = obj("bos_org", id);
		org.set("fiscompany", company);
		org.set("parent", parent);
		SaveServiceHelper.save(new DynamicObject[] { org });
		return org;
	}

	/**
	 * Compares by compareTo so scale is ignored; the failure message shows the field and its
	 * actual value.
	 */
	private static void assertQty(String expected, DynamicObject row, String field) {
		assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " " + row.get(field));
	}

	/**
	 * Order entry whose unit is unit 1; the bill is linked to it through mftentryseq.
	 */
	private static DynamicObject orderEntry(long id) {
		DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("pom_mftorder.treeentryentity");
		entry.set("id", id);
		entry.set("unit", unit(1L));
		return entry;
	}

	@Test
	void mft11ImportedOperationRowsFromOrigin() {
		DynamicObject origin = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
		origin.set("qty", BigDecimal.TEN);
		origin.set("baseqty", BigDecimal.TEN);
		origin.set("planstarttime", BEGIN);
		origin.set("planfinishtime", END);
		origin.set("baseunit", unit(1L));
		origin.set("mftentryseq", orderEntry(900L));
		DynamicObject oOpr = origin.getDynamicObjectCollection("oprentryentity").addNew();
		oOpr.set("id", 11L);
		oOpr.set("oprno", "10");
		oOpr.set("oprparent", "1");
		DynamicObject oAct = oOpr.getDynamicObjectCollection("actsubentryentity").addNew();
		oAct.set("actactivity", obj("mpdm_activity", 700L));
		oAct.set("actqty", new BigDecimal(2));
		DynamicObject x = BusinessDataServiceHelper.newDynamicObject("sfc_xmanftech");
		x.set("mftentryseq", orderEntry(900L));
		x.getDynamicObjectCollection("proentryentity").addNew().set("processseq", "1");
		DynamicObject xOpr1 = x.getDynamicObjectCollection("oprentryentity").addNew();
		// xOpr1 points at origin operation 11, so it is treated as an existing operation.
		xOpr1.set("oprentryid", oOpr);
		xOpr1.set("oprno", "20");
		xOpr1.getDynamicObjectCollection("actsubentryentity").addNew().set("actqty", BigDecimal.ONE);
		DynamicObject xOpr2 = x.getDynamicObjectCollection("oprentryentity").addNew();
		xOpr2.set("upperratio", BigDecimal.ZERO);
		xOpr2.set("floorratio", BigDecimal.ZERO);
		xOpr2.set("oprsourceentryid", 301L);
		// The linked row takes the origin's oprno (20 becomes 10) and its activity rows, with the
		// single activity 700 at qty 2 replacing the row's qty 1. The unlinked xOpr2 is filled as
		// a new operation. Its quantities take the origin's 10, with upper and floor equal to qty
		// because both ratios are 0. Its plan begin is the origin start, its units are unit 1 and
		// its change type is A.
		ManuftechChangeImportUtils.setOprEntryEntity(x, origin);
		assertEquals("10", xOpr1.getString("oprno"));
		DynamicObjectCollection acts = xOpr1.getDynamicObjectCollection("actsubentryentity");
		assertEquals(1, acts.size());
		assertEquals(700L, acts.get(0).getLong("actactivity"));
		assertQty("2", acts.get(0), "actqty");
		assertQty("10", xOpr2, "oprproductionqty");
		assertQty("10", xOpr2, "oprqty");
		assertQty("10", xOpr2, "upperqty");
		assertQty("10", xOpr2, "floorqty");
		assertEquals(BEGIN, xOpr2.getDate("oprplanbegintime"));
		assertEquals(1L, xOpr2.getLong("headunit"));
		assertEquals(1L, xOpr2.getLong("settlementunit"));
		assertEquals("A", xOpr2.getString("oprchangetype"));
		// 没有工艺路线：新工序不带路线的活动
		assertTrue(xOpr2.getDynamicObjectCollection("actsubentryentity").isEmpty());
	}

	@Test
	void mft12RecomputeImportedChangeBill() {
		// Orgs 10 and 30 sit under company 1000; the relation from org 30 to org 10 is where the
		// operation's purchaseorg 30 comes from.
		DynamicObject company = org(1000L, null, true);
		DynamicObject org10 = org(10L, company, false);
		DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_orgrelation");
		relation.set("fromorg", org(30L, company, false));
		relation.set("fromviewtype", "02");
		relation.set("toorg", org10);
		relation.set("toviewtype", "10");
		SaveServiceHelper.save(new DynamicObject[] { relation });
		DynamicObject x = BusinessDataServiceHelper.newDynamicObject("sfc_xmanftech");
		x.set("org", org10);
		x.set("baseunit", unit(1L));
		x.set("unit", unit(1L));
		x.set("baseqty", BigDecimal.TEN);
		x.set("qty", BigDecimal.TEN);
		x.set("mftentryseq", orderEntry(900L));
		DynamicObject pro = x.getDynamicObjectCollection("proentryentity").addNew();
		pro.set("processseq", "1");
		DynamicObject opr = x.getDynamicObjectCollection("oprentryentity").addNew();
		opr.set("oprparent", "1");
		opr.set("oprno", "10");
		opr.set("oprorg", org10);
		opr.set("oprstandardqty", new BigDecimal(5));
		opr.set("headqty", BigDecimal.ONE);
		opr.set("headunit", unit(1L));
		opr.set("operationqty", BigDecimal.ONE);
		opr.set("oprunit", unit(1L));
		opr.set("upperratio", BigDecimal.TEN);
		opr.set("floorratio", BigDecimal.TEN);
		opr.set("firstinspection", true);
		opr.set("firstinspectioncontrol", "");
		opr.set("inspectiontype", "B");
		opr.set("oprplanbegintime", BEGIN);
		opr.set("oprplanfinishtime", END);
		// 同一序列的第二道工序：基量为 0，不按基量重算数量；没有计划时间
		DynamicObject opr2 = x.getDynamicObjectCollection("oprentryentity").addNew();
		opr2.set("oprparent", "1");
		opr2.set("oprno", "20");
		opr2.set("oprstandardqty", new BigDecimal("7.5"));
		opr2.set("headqty", BigDecimal.ZERO);
		opr2.set("headunit", unit(1L));
		opr2.set("operationqty", BigDecimal.ONE);
		opr2.set("oprunit", unit(1L));
		// The second argument is null here, and all values come from the bill and the saved orgs.
		ManuftechChangeImportUtils.autoFillManftchChange(x, null);
		assertEquals(1000L, x.getLong("accountingorg"));
		assertEquals(1000L, opr.getLong("opraccountingorg"));
		assertFalse(opr.getBoolean("opriscrossesacctorg"));
		assertEquals(30L, opr.getLong("purchaseorg"));
		// The first-inspection settings are normalised: inspectiontype is cleared and
		// firstinspectioncontrol becomes A.
		assertNull(opr.get("inspectiontype"));
		// With bill qty 10 and headqty and operationqty both 1, oprqty and the standard qty of 5
		// both become 10 at unit precision 2. Upper and floor apply the 10% ratios: 11 and 9.
		assertEquals("10.00", opr.getBigDecimal("oprqty").toPlainString());
		assertEquals("10.00", opr.getBigDecimal("oprstandardqty").toPlainString());
		assertQty("11", opr, "upperqty");
		assertQty("9", opr, "floorqty");
		// The sequence row takes its qty and plan times from the sequence's operations.
		assertEquals("10.00", pro.getBigDecimal("processseqqty").toPlainString());
		assertEquals(BEGIN, pro.getDate("processplanbegintime"));
		assertEquals(END, pro.getDate("processplanendtime"));
		assertEquals("A", opr.getString("firstinspectioncontrol"));
		assertQty("0", opr, "oprtotalreportbaseqty");
		assertQty("7.5", opr2, "oprqty");
	}
}
