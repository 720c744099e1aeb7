/*
 * Unit tests for manufacturing-technics helpers. Most of them build unsaved bills with
 * BusinessDataServiceHelper.newDynamicObject, and some save rows through CalendarSeed.save so that
 * references resolve. They cover process-group status checks, the declared field list,
 * accounting-org resolution through the org parent chain, report time beans, and actual start and
 * finish stamping. They also cover MRO status propagation from an order entry, the cancel-hours
 * shift, and backflush form parameters. Each test builds its own data; ids overlap between tests
 * only for rows that the tests save.
 */
package kd.bd.mpdm.common.manuftech;

import static kd.bd.mpdm.common.calendar.CalendarSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBean;
import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBeanUtils;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bd.mpdm.common.manuftech.utils.ChangeMroTechnicsBillEntryStatus;
import kd.bd.mpdm.common.manuftech.utils.MftOrderReportTplUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ManuftechUtilTest {

	/**
	 * Saves an org row whose fiscompany marks it as a company; parent is set only when given, and
	 * setAccountingOrg follows that chain to find the company.
	 */
	private static DynamicObject org(long id, DynamicObject parent, boolean company) {
		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("id", id);
		org.set("fiscompany", company);
		if (parent != null) {
			org.set("parent", parent);
		}
		return save(org);
	}

	@Test
	void mft2ProcessGroupStatusBlocksOperation() {
		// Saved so the group has a primary key whose string form is passed as groupId.
		DynamicObject group = save(BusinessDataServiceHelper.newDynamicObject("mpdm_processgroup"));
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sfc_mromanuftech");
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("groentryentity");
		DynamicObject row = rows.addNew();
		row.set("groprocessgroup", group);
		row.set("grogroupstatus", "D");
		String groupId = group.getPkValue().toString();
		// Status D and E each return a blocking message; A returns the empty string.
		assertEquals("工序组状态为取消，不允许操作。", MROManuftechUtil.checkGroupStatus(rows, groupId));
		row.set("grogroupstatus", "E");
		assertEquals("工序组状态为保留，不允许操作。", MROManuftechUtil.checkGroupStatus(rows, groupId));
		row.set("grogroupstatus", "A");
		assertEquals("", MROManuftechUtil.checkGroupStatus(rows, groupId));
		// A null row in the collection and a null status are both tolerated and give the empty
		// string.
		rows.add(null);
		row.set("grogroupstatus", null);
		assertEquals("", MROManuftechUtil.checkGroupStatus(rows, groupId));
	}

	@Test
	void mft3DeclaresProcessPlanFields() {
		PreparePropertysEventArgs args = new PreparePropertysEventArgs();
		ManuftechUtil.setEntityColumn(args);
		// Pins the declared field list at 158 keys, from batchno to opriscrossesacctorg; adding or
		// removing a field means updating these numbers.
		assertEquals(158, args.getFieldKeys().size());
		assertEquals("batchno", args.getFieldKeys().get(0));
		assertEquals("opriscrossesacctorg", args.getFieldKeys().get(157));
	}

	@Test
	void mft4AccountingOrgAndCrossOrgFlag() {
		// Orgs 10 and 20 sit under companies 1000 and 2000, and org 30 has no parent.
		DynamicObject company1 = org(1000L, null, true);
		DynamicObject company2 = org(2000L, null, true);
		DynamicObject org10 = org(10L, company1, false);
		DynamicObject org20 = org(20L, company2, false);
		org(30L, null, false);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
		bill.set("org", org10);
		bill.getDynamicObjectCollection("oprentryentity").addNew().set("oprorg", org10);
		bill.getDynamicObjectCollection("oprentryentity").addNew().set("oprorg", org20);
		// 工序没有组织；工艺单据没有生产组织：跳过
		bill.getDynamicObjectCollection("oprentryentity").addNew();
		DynamicObject noOrg = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
		noOrg.getDynamicObjectCollection("oprentryentity").addNew().set("oprorg", org10);
		// The bill's accounting org comes from its org's company (10 gives 1000). Each operation
		// row takes its oprorg's company and is flagged as cross-org when that differs from the
		// bill's, so org 20's row gets 2000 and true. The row without oprorg and the bill without
		// an org are skipped without error.
		ManuftechUtil.setAccountingOrg(new DynamicObject[] { bill, noOrg });
		assertEquals(1000L, bill.getLong("accountingorg"));
		DynamicObjectCollection oprs = bill.getDynamicObjectCollection("oprentryentity");
		assertEquals(1000L, oprs.get(0).getLong("opraccountingorg"));
		assertFalse(oprs.get(0).getBoolean("opriscrossesacctorg"));
		assertEquals(2000L, oprs.get(1).getLong("opraccountingorg"));
		assertTrue(oprs.get(1).getBoolean("opriscrossesacctorg"));
		// An org with no company above it maps to 0.
		assertEquals(0L, ManuftechUtil.getAccountingOrgIdByMftOrgId(Collections.singleton(30L)).get(30L));
	}

	@Test
	void mft5ReportTimeBean() throws Exception {
		Date begin = new Date(1709251200000L);
		Date reportDate = new Date(1709596800000L);
		DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sfc_manftech.repsubentryentity");
		report.set("repactualbegintime", begin);
		// min is the report's actual begin time and max is the report date; the empty Optional
		// adds nothing here.
		ManuFetchEntryBean bean = ManuFetchEntryBeanUtils.buildBean(11L, Optional.of(report), Optional.empty(), reportDate);
		assertEquals(11L, bean.getOprEntry());
		assertEquals(begin, bean.getMin());
		assertEquals(reportDate, bean.getMax());
		// With no begin time, min falls back to the report date.
		report.set("repactualbegintime", null);
		assertEquals(reportDate, ManuFetchEntryBeanUtils.buildBean(11L, Optional.of(report), Optional.empty(), reportDate).getMin());
	}

	@Test
	void mft6ActualTimesByOperationKey() {
		Date d = new Date();
		Date earlier = new Date(0L);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
		DynamicObjectCollection oprs = bill.getDynamicObjectCollection("oprentryentity");
		DynamicObject row1 = oprs.addNew();
		row1.set("id", 1L);
		row1.set("oprstatus", "D");
		row1.set("actualstarttime", null);
		row1.set("actualcompletiontime", null);
		DynamicObject row2 = oprs.addNew();
		row2.set("id", 2L);
		DynamicObject row3 = oprs.addNew();
		row3.set("id", 3L);
		row3.set("actualcompletiontime", earlier);
		// Only rows whose ids are in the set are touched. Row 1 gets d for both start and
		// completion, and row 2 is not in the set. Row 3 keeps the very same earlier completion
		// Date instance, so an existing completion time is not overwritten.
		ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTime(d, "row_finish", new HashSet<>(Arrays.asList(1L, 3L)),
				new DynamicObject[] { bill });
		assertEquals(d, row1.getDate("actualstarttime"));
		assertEquals(d, row1.getDate("actualcompletiontime"));
		assertNull(row2.getDate("actualcompletiontime"));
		assertSame(earlier, row3.getDate("actualcompletiontime"));
		// An unrecognised operation key changes nothing, so row 1 keeps d.
		ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTime(earlier, "unknown", Collections.singleton(1L),
				new DynamicObject[] { bill });
		assertEquals(d, row1.getDate("actualstarttime"));
	}

	@Test
	void mft7MroOperationAndGroupStatusFollowOrder() {
		// Saved so gromodifier can resolve user id 7 after reload.
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", 7L);
		save(user);
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
		order.getDynamicObjectCollection("treeentryentity").addNew().set("id", 900L);
		save(order);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sfc_mromanuftech");
		// Links the bill to order entry 900, the id the status change looks the bill up by.
		bill.set("mftentryseq", order.getDynamicObjectCollection("treeentryentity").get(0));
		bill.getDynamicObjectCollection("oprentryentity").addNew().set("oprstatus", "A");
		bill.getDynamicObjectCollection("oprentryentity").addNew().set("oprstatus", "F");
		DynamicObject gro = bill.getDynamicObjectCollection("groentryentity").addNew();
		gro.set("grogroupstatus", "A");
		gro.set("gromodifier", user);
		save(bill);
		Date d = new Date();
		ChangeMroTechnicsBillEntryStatus.changeGroEntryEntityStatusByOrderEntryId(Collections.singleton(900L), "E", d, 7L);
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sfc_mromanuftech");
		DynamicObjectCollection oprs = saved.getDynamicObjectCollection("oprentryentity");
		assertEquals("I", oprs.get(0).getString("oprstatus"));
		assertEquals("F", oprs.get(1).getString("oprstatus"));
		DynamicObject savedGro = saved.getDynamicObjectCollection("groentryentity").get(0);
		assertEquals("D", savedGro.getString("grogroupstatus"));
		assertEquals(7L, savedGro.getLong("gromodifier"));
		assertEquals(d, savedGro.getDate("gromodifytime"));
		// a state that is not mapped changes no field
		ChangeMroTechnicsBillEntryStatus.changeGroEntryEntityStatusByOrderEntryId(Collections.singleton(900L), "A", new Date(0L), 8L);
		saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sfc_mromanuftech");
		assertEquals("I", saved.getDynamicObjectCollection("oprentryentity").get(0).getString("oprstatus"));
		// Because the group was not touched, the modify time still holds d from the first call.
		assertEquals(d, saved.getDynamicObjectCollection("groentryentity").get(0).getDate("gromodifytime"));
	}

	@Test
	void mft8MovesWorkHoursToCancelledAndBack() {
		DynamicObject opr = BusinessDataServiceHelper.newDynamicObject("sfc_mromanuftech.oprentryentity");
		opr.set("oprworkhours", new BigDecimal("8"));
		opr.set("oprcancelworkhours", BigDecimal.ZERO);
		ChangeMroTechnicsBillEntryStatus.changeOprCancelWorkHours("I", opr);
		assertEquals(0, opr.getBigDecimal("oprworkhours").signum());
		assertEquals(new BigDecimal("8"), opr.getBigDecimal("oprcancelworkhours"));
		ChangeMroTechnicsBillEntryStatus.changeOprCancelWorkHours("A", opr);
		assertEquals(new BigDecimal("8"), opr.getBigDecimal("oprworkhours"));
		assertEquals(0, opr.getBigDecimal("oprcancelworkhours").signum());
	}

	@Test
	void mft10BackflushFormShowParameters() {
		// Builds an ADDNEW parameter for the backflush form in a new main tab, passing the bill
		// numbers and production org as custom params.
		BillShowParameter p = MftOrderReportTplUtils.createAddNewBillShowParam(Arrays.asList("RPT001"), 10L);
		assertEquals("im_mdc_backflushform", p.getFormId());
		assertEquals(OperationStatus.ADDNEW, p.getStatus());
		assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
		assertEquals(Arrays.asList("RPT001"), p.getCustomParams().get("bfBillnosList"));
		assertEquals(10L, p.getCustomParams().get("productionOrg"));
		// The prop variant differs only in its form id, as far as asserted here.
		assertEquals("im_mdc_propbackflushform", MftOrderReportTplUtils.createAddNewPropBillShowParam(Arrays.asList("RPT001"), 10L).getFormId());
	}
}
