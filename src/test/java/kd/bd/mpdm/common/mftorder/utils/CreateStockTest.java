/*
 * Tests how stock lists (pom_mftstock, om_componentlist) are built, saved and deleted for
 * production and outsourcing orders. CreateStockUtils.getStocks computes lists into an
 * OrderBaseData without saving them. MPDMMftGenStocksUtils.batchGenStocks and the OrderOpUtils
 * entry points save or delete lists, and CreateStockByBomUtils builds BOM expansion requests and
 * reads their cached results. Helpers seed materials, orders, BOMs and an order-to-list field
 * mapping, and the save-path tests call mapping() first. The last tests check the quantity
 * arithmetic on its own.
 */
package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.saved;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CreateStockTest {

	static Date day(String d) throws Exception {
		// The parsed day is midnight in the default time zone, and date asserts compare against
		// this same helper's output.
		return new SimpleDateFormat("yyyy-MM-dd").parse(d);
	}

	/** Material (its own master) with production info in the org; the info is left out when mft is false. */
	static DynamicObject material(long id, DynamicObject org, boolean mft, Object... info) {
		DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bd_material");
		set(m, "id", id, "number", "M-" + id, "name", "Mat" + id);
		// The material is its own master, so a field that takes a master, such as the order
		// entry's materielmasterid, can hold this same record.
		m.set("masterid", m);
		SaveServiceHelper.save(new DynamicObject[] { m });
		if (mft) {
			DynamicObject mi = BusinessDataServiceHelper.newDynamicObject("bd_materialmftinfo");
			set(mi, "id", id + 10000, "masterid", m, "createorg", org, "enable", true, "status", "C", "issuemode", "11010");
			SaveServiceHelper.save(new DynamicObject[] { set(mi, info) });
		}
		return m;
	}

	/** A saved production order with one entry of material m, qty 10 planned from 2024-01-10 to 01-20. */
	static DynamicObject order(long id, DynamicObject org, DynamicObject tran, DynamicObject m, DynamicObject unit, Object... entry)
			throws Exception {
		DynamicObject o = newOrder(id, org, tran, m, unit, entry);
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	/** That order, not saved yet. */
	static DynamicObject newOrder(long id, DynamicObject org, DynamicObject tran, DynamicObject m, DynamicObject unit, Object... entry)
			throws Exception {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
		set(o, "id", id, "billno", "MO-" + id, "org", org, "transactiontype", tran);
		// The entry id is id * 10 + 1, e.g. 1001 for order 100; tests later expect this value as
		// orderentryid, as the link source id and inside the list's bill number.
		DynamicObject e = o.getDynamicObjectCollection("treeentryentity").addNew();
		set(e, "id", id * 10 + 1, "producttype", "C", "materielmasterid", m, "baseunit", unit, "qty", new BigDecimal("10"),
				"baseqty", new BigDecimal("10"), "planbegintime", day("2024-01-10"), "planendtime", day("2024-01-20"),
				"expendbomtime", day("2024-01-10"));
		set(e, entry);
		return o;
	}

	/** Order-to-list field mapping: org and transaction type from the head, base qty from the entry. */
	static void mapping() {
		DynamicObject map = BusinessDataServiceHelper.newDynamicObject("mpdm_ordertostock");
		set(map, "order", "pom_mftorder", "stock", "pom_mftstock");
		// Group "A" maps head fields and group "B" maps entry fields.
		DynamicObject head = set(map.getDynamicObjectCollection("otsentry").addNew(), "entityname", "A");
		set(head.getDynamicObjectCollection("otsentryentity").addNew(), "orderident", "org", "stockident", "org");
		set(head.getDynamicObjectCollection("otsentryentity").addNew(), "orderident", "transactiontype", "stockident", "transactiontypeid");
		DynamicObject entry = set(map.getDynamicObjectCollection("otsentry").addNew(), "entityname", "B");
		set(entry.getDynamicObjectCollection("otsentryentity").addNew(), "orderident", "baseqty", "stockident", "baseqty");
		set(entry.getDynamicObjectCollection("otsentryentity").addNew(), "orderident", "bomid", "stockident", "bomid");
		SaveServiceHelper.save(new DynamicObject[] { map });
	}

	@Test
	void stk1StocksOfSavedOrder() throws Exception {
		mapping();
		DynamicObject org = saved("bos_org", 1L, "number", "O1", "name", "Org1");
		DynamicObject unit = saved("bd_measureunits", 2L, "precision", 2, "precisionaccount", "1");
		DynamicObject tran = saved("mpdm_transactproduct", 7L, "stockmaterials", "B", "isconsiderloss", false, "materialsource", "B");
		DynamicObject w1 = saved("bd_warehouse", 31L, "number", "W1");
		DynamicObject m = material(501L, org, true, "warehouse", w1);
		// an earlier order's lists, made by a push that links each list to its order entry
		MPDMMftGenStocksUtils.batchGenStocks(new DynamicObject[] { order(90L, org, tran, m, unit) }, "save", "pom_mftstock");
		DynamicObject o = order(100L, org, tran, m, unit);
		// Order 110 is never saved, so getStocks is expected to work on unsaved orders too.
		OrderBaseData data = CreateStockUtils.getStocks(Arrays.asList(o, newOrder(110L, org, tran, m, unit)), "save", "pom_mftstock");
		assertEquals(2, data.getSaveStocks().size());
		DynamicObject stock = data.getSaveStocks().get(0);
		// Bill numbers are "mo_" plus the entry id: 1001 for order 100 and 1101 for order 110.
		assertEquals("mo_1001", stock.getString("billno"));
		assertEquals("mo_1101", data.getSaveStocks().get(1).getString("billno"));
		// orderid is held as text, not as a number.
		assertEquals("100", stock.getString("orderid"));
		assertEquals(1001L, stock.getLong("orderentryid"));
		DynamicObject row = stock.getDynamicObjectCollection("stockentry").get(0);
		assertEquals(501L, row.getLong("materielmasterid"));
		assertEquals("A", row.getString("qtytype"));
		// Qty 10 with loss turned off and a unit precision of 2 gives 10.00 for both standard and
		// demand qty; cansendqty is compared by value because its scale is not asserted.
		assertEquals(new BigDecimal("10.00"), row.getBigDecimal("standqty"));
		assertEquals(new BigDecimal("10.00"), row.getBigDecimal("demandqty"));
		assertEquals(0, row.getBigDecimal("cansendqty").compareTo(BigDecimal.TEN));
		// issuemode "A" and warehouse 31 come from the material's production info, and sourcetype
		// "B" matches the transaction type's materialsource.
		assertEquals("A", row.getString("issuemode"));
		assertEquals("B", row.getString("sourcetype"));
		assertEquals(31L, row.getLong("warehouseid"));
		// The demand date is the entry's plan begin day.
		assertEquals(day("2024-01-10"), row.getDate("demanddate"));
		assertTrue(data.getUpdateStocks().isEmpty() && data.getOrderErrInfoMap().isEmpty());
	}

	@Test
	void stk1MaterialWithoutMftInfoOrOrderWithoutTransactionType() throws Exception {
		mapping();
		DynamicObject org = saved("bos_org", 2L, "number", "O2", "name", "Org2");
		DynamicObject tran = saved("mpdm_transactproduct", 8L, "stockmaterials", "B");
		DynamicObject o = order(200L, org, tran, material(502L, org, false), null);
		OrderBaseData data = CreateStockUtils.getStocks(Collections.singletonList(o), "save", "pom_mftstock");
		// A material without production info is reported under the order id, with a message that
		// no usable production info exists for material M-502, and that order gets no list.
		assertEquals("不存在物料（编码：M-502）可用的物料生产信息。", data.getOrderErrInfoMap().get(200L));
		assertTrue(data.getSaveStocks().isEmpty());
		// A null transaction type throws instead of being collected, which stops the call for
		// every order passed in.
		DynamicObject noTran = order(300L, org, null, material(503L, org, true), null);
		KDBizException e = assertThrows(KDBizException.class,
				() -> CreateStockUtils.getStocks(Collections.singletonList(noTran), "save", "pom_mftstock"));
		assertEquals("工单事务类型为空。", e.getMessage());
	}

	static DynamicObject stockOf(long orderId) {
		// Finds a saved list through its text orderid.
		return BusinessDataServiceHelper.loadSingle("pom_mftstock", "id", new QFilter[] { new QFilter("orderid", "=", String.valueOf(orderId)) });
	}

	@Test
	void stk2GenerateAndSaveStocks() throws Exception {
		mapping();
		DynamicObject org = saved("bos_org", 4L, "number", "O4", "name", "Org4");
		DynamicObject tran = saved("mpdm_transactproduct", 9L, "stockmaterials", "B");
		DynamicObject o = order(400L, org, tran, material(504L, org, true), null);
		MPDMMftGenStocksUtils.batchGenStocks(new DynamicObject[] { o }, "save", "pom_mftstock");
		DynamicObject stock = stockOf(400L);
		// After batchGenStocks saves, orderentryid is a reference whose key is entry 4001.
		assertEquals(4001L, stock.getDynamicObject("orderentryid").getPkValue());
		DynamicObject link = stock.getDynamicObjectCollection("stockentry").get(0).getDynamicObjectCollection("stockentry_lk").get(0);
		// Each row's link entry points to the order's treeentryentity table and to source entry
		// 4001.
		assertEquals(EntityMetadataCache.loadTableDefine("pom_mftorder", "treeentryentity").getTableId(), link.get("stockentry_lk_stableid"));
		assertEquals(4001L, link.getLong("stockentry_lk_sid"));
		// an inner-process list is saved with links to the order entry
		DynamicObject inner = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
		set(inner, "orderid", "600", "orderentryid", "6001", "billno", "ST-1", "transactiontypeid",
				saved("mpdm_transactproduct", 10L, "isinnerprocess", true));
		inner.getDynamicObjectCollection("stockentry").addNew().set("qtytype", "A");
		// A list whose transaction type is inner-process, handed straight to handleStock as a list
		// to save, gets the same kind of link and keeps its own bill number ST-1.
		OrderOpUtils.handleStock("pom_mftstock", new java.util.ArrayList<>(Collections.singletonList(inner)),
				Collections.emptyList(), Collections.emptySet(), LogFactory.getLog(getClass()));
		link = stockOf(600L).getDynamicObjectCollection("stockentry").get(0).getDynamicObjectCollection("stockentry_lk").get(0);
		assertEquals(EntityMetadataCache.loadTableDefine("pom_mftorder", "treeentryentity").getTableId(), link.get("stockentry_lk_stableid"));
		assertEquals("ST-1", stockOf(600L).getString("billno"));
	}

	@Test
	void stk5InnerProcessListThroughEventsIsLinked() throws Exception {
		mapping();
		DynamicObject org = saved("bos_org", 6L, "number", "O6", "name", "Org6");
		DynamicObject tran = saved("mpdm_transactproduct", 12L, "stockmaterials", "B", "isinnerprocess", true);
		order(460L, org, tran, material(506L, org, true), null);
		// genStockByEvent takes bill numbers, not ids; the list for MO-460 links to entry 4601.
		OrderOpUtils.genStockByEvent(Collections.singleton("MO-460"), "pom_mftstock");
		DynamicObject link = stockOf(460L).getDynamicObjectCollection("stockentry").get(0).getDynamicObjectCollection("stockentry_lk").get(0);
		assertEquals(4601L, link.getLong("stockentry_lk_sid"));
	}

	@Test
	void stk2OrderWithErrorIsCancelled() throws Exception {
		mapping();
		DynamicObject org = saved("bos_org", 5L, "number", "O5", "name", "Org5");
		DynamicObject o = order(500L, org, saved("mpdm_transactproduct", 11L, "stockmaterials", "B"), material(505L, org, false), null);
		BeforeOperationArgs args = new BeforeOperationArgs(new DynamicObject[] { o });
		OperationResult op = new OperationResult();
		// beforeExeData puts the error into the OperationResult with the bill number in front.
		OrderOpUtils.beforeExeData(args, new java.util.ArrayList<>(), new java.util.ArrayList<>(), new java.util.HashSet<>(),
				LogFactory.getLog(getClass()), "pom_mftstock", op);
		assertEquals("MO-500:不存在物料（编码：M-505）可用的物料生产信息。", op.getAllErrorInfo().get(0).getMessage());
		// beforeExeData also cancels the operation with a general message meaning that validation
		// failed.
		assertTrue(args.cancel);
		assertEquals("校验失败", args.getCancelMessage());
		// Outside the operation, batchGenStocks throws the same error without the bill number
		// prefix.
		KDBizException e = assertThrows(KDBizException.class,
				() -> MPDMMftGenStocksUtils.batchGenStocks(new DynamicObject[] { o }, "save", "pom_mftstock"));
		assertEquals("不存在物料（编码：M-505）可用的物料生产信息。", e.getMessage());
		// A null order array returns without error.
		MPDMMftGenStocksUtils.batchGenStocks(null, "save", "pom_mftstock");
	}

	@Test
	void stk3RemoveStocksOfDeletedOrders() {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("pm_om_purorderbill");
		o.set("id", 700L);
		o.getDynamicObjectCollection("billentry").addNew().set("id", 7011L);
		saved("om_componentlist", 7100L, "billno", "S-1", "billstatus", "A", "orderentryid", 7011L);
		// For an outsourcing bill the entry ids come from billentry; for a production order they
		// come from treeentryentity, as the check below shows.
		assertEquals(Collections.singleton(7011L),
				CreateStockUtils.getStocks(Collections.singletonList(o), "delete", "om_componentlist").getDeleteOrderEntryIds());
		MPDMMftGenStocksUtils.batchGenStocks(new DynamicObject[] { o }, "delete", "om_componentlist");
		// The list tied to entry 7011 has status "A" and is removed.
		assertEquals(null, BusinessDataServiceHelper.loadSingle(7100L, "om_componentlist"));
		DynamicObject mo = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
		mo.getDynamicObjectCollection("treeentryentity").addNew().set("id", 7021L);
		assertEquals(Collections.singleton(7021L),
				CreateStockUtils.getStocks(Collections.singletonList(mo), "delete", "pom_mftstock").getDeleteOrderEntryIds());
	}

	@Test
	void stk3StockNotDraftIsKept() {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("pm_om_purorderbill");
		o.set("id", 800L);
		o.getDynamicObjectCollection("billentry").addNew().set("id", 8011L);
		saved("om_componentlist", 8100L, "billno", "S-2", "billstatus", "C", "orderentryid", 8011L);
		// A list with status "C" blocks the delete with an error saying that list S-2 is not in
		// draft state.
		KDBizException e = assertThrows(KDBizException.class,
				() -> MPDMMftGenStocksUtils.batchGenStocks(new DynamicObject[] { o }, "delete", "om_componentlist"));
		assertEquals("组件清单S-2不是暂存状态。", e.getMessage());
		// The blocked list is still there afterwards.
		assertEquals("S-2", BusinessDataServiceHelper.loadSingle(8100L, "om_componentlist").getString("billno"));
	}

	/** BOM of the product with one row of the component, 2 per 1, in warehouse 32. */
	static DynamicObject bom(long id, DynamicObject product, DynamicObject component) {
		DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
		set(bom, "id", id, "number", "BOM-" + id, "material", product);
		set(bom.getDynamicObjectCollection("entry").addNew(), "id", id + 1000, "entrymaterial", component, "entryqtytype", "A",
				"entryqtynumerator", 2, "entryqtydenominator", 1, "reppriority", 0, "entryissuemode", "11010",
				"entrywarehouse", saved("bd_warehouse", 32L, "number", "W2"));
		SaveServiceHelper.save(new DynamicObject[] { bom });
		return bom;
	}

	static DynamicObject bomTran(long id) {
		// Both source settings are "A", and the BOM expansion definition E9 is set, which
		// getParamsMapByValue requires (see the test of a transaction type without one).
		return saved("mpdm_transactproduct", id, "stockmaterials", "A", "materialsource", "A", "bomexpandconfig",
				saved("pdm_bomexpandconfig", 13L, "number", "E9"));
	}

	@Test
	void stk6ExpandByBom() throws Exception {
		mapping();
		DynamicObject org = saved("bos_org", 6L, "number", "O6", "name", "Org6");
		DynamicObject product = material(506L, org, false);
		// The product has no production info; only the component 601 needs it here.
		DynamicObject o = order(900L, org, bomTran(12L), product, null, "bomid", bom(2001L, product, material(601L, org, true)));
		OrderBaseData data = CreateStockUtils.getStocks(Collections.singletonList(o), "save", "pom_mftstock");
		DynamicObject row = data.getSaveStocks().get(0).getDynamicObjectCollection("stockentry").get(0);
		assertEquals(601L, row.getLong("materielmasterid"));
		// 3001 is BOM 2001 + 1000.
		assertEquals(3001L, row.getLong("bomentryid"));
		assertEquals(0, row.getBigDecimal("qtynumerator").compareTo(new BigDecimal(2)));
		// Standard qty 20.00 = order qty 10 × 2 ÷ 1.
		assertEquals(new BigDecimal("20.00"), row.getBigDecimal("standqty"));
		assertEquals(new BigDecimal("20.00"), row.getBigDecimal("demandqty"));
		assertEquals("A", row.getString("sourcetype"));
		assertTrue(row.getBoolean("isbomextend"));
		// Warehouse 32 comes from the BOM row, since component 601 has no warehouse in its
		// production info.
		assertEquals(32L, row.getLong("warehouseid"));
		assertEquals(day("2024-01-10"), row.getDate("demanddate"));
	}

	@Test
	void stk6ComponentWithoutMftInfoOrEntryWithoutBom() throws Exception {
		mapping();
		DynamicObject org = saved("bos_org", 7L, "number", "O7", "name", "Org7");
		DynamicObject product = material(507L, org, false);
		DynamicObject bad = order(910L, org, bomTran(14L), product, null, "bomid", bom(2002L, product, material(602L, org, false)));
		DynamicObject noBom = order(920L, org, bomTran(14L), product, null);
		OrderBaseData data = CreateStockUtils.getStocks(java.util.Arrays.asList(bad, noBom), "save", "pom_mftstock");
		// The error for order 910 names the component's number and name and the org name, saying
		// no usable production info exists there.
		assertEquals("BOM分录“组件”为【M-602,Mat602】在组织“Org7”不存在可用的物料生产信息。", data.getOrderErrInfoMap().get(910L));
		assertEquals(1, data.getSaveStocks().size());
		// Order 920 has no bomid, yet it still gets a list, keyed by entry 9201, with no rows.
		assertEquals(9201L, data.getSaveStocks().get(0).getLong("orderentryid"));
		assertTrue(data.getSaveStocks().get(0).getDynamicObjectCollection("stockentry").isEmpty());
	}

	@Test
	void stk7BomServiceRequestsKeysAndRows() throws Exception {
		DynamicObject org = saved("bos_org", 8L, "number", "O8", "name", "Org8");
		DynamicObject product = material(508L, org, false);
		bom(2003L, product, material(603L, org, false));
		Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-10 08:00");
		JSONObject params = CreateStockByBomUtils.getMulBOMJsonObjectParam(
				CreateStockByBomUtils.getParamsMapByValue(2003L, 508L, d, 0L, bomTran(16L), 8L, BigDecimal.TEN));
		String key = CreateStockByBomUtils.getMulBomFilterStr(params);
		// The key joins with dashes the BOM id, the 0 argument, qty 10, the day without its time,
		// and a trailing "E".
		assertEquals("2003-0-10-2024-01-10-E", key);
		JSONArray request = new JSONArray();
		request.add(params);
		assertTrue(CreateStockByBomUtils.getQueryDataResMulType(request.toString()).contains("true"));
		// The response rows are read back from the distributed cache "mmc-fmm-bomsearch" under
		// that same key.
		JSONObject row = JSON.parseArray(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").get(key))
				.getJSONObject(0);
		// workcenter is set by hand as the text "11", and getBomBaseData returns it as 11L.
		row.put("workcenter", "11");
		BomBaseData bbd = CreateStockByBomUtils.getBomBaseData(row);
		assertEquals(3003L, bbd.getBomEntryId());
		assertEquals(603L, bbd.getMaterilID());
		assertEquals(0, new BigDecimal(bbd.getQtynumerator().toString()).compareTo(new BigDecimal(2)));
		assertEquals(11L, bbd.getWorkCenterId());
		// This key uses a different order: BOM id, qty, day, type "D", then the 0 argument.
		String allKey = CreateStockByBomUtils.getBomFilterStrType(2003L, BigDecimal.TEN, d, "D", 0L);
		assertEquals("2003-10-2024-01-10-D-0", allKey);
		request = new JSONArray();
		request.add(CreateStockByBomUtils.getBomFilterJsonType(2003L, BigDecimal.TEN, d, "D", 0L));
		assertTrue(CreateStockByBomUtils.getQueryDataRes(request.toString()).contains("true"));
		// After the request, a value is cached under that key.
		assertTrue(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").get(allKey) != null);
	}

	@Test
	void stk7EmptyRequestsAndTranWithoutExpandConfig() {
		// Empty or blank requests and a null parameter object give "" rather than throwing.
		assertEquals("", CreateStockByBomUtils.getQueryDataRes("[]"));
		assertEquals("", CreateStockByBomUtils.getQueryDataResMulType(""));
		assertEquals("", CreateStockByBomUtils.getMulBomFilterStr(null));
		DynamicObject tran = saved("mpdm_transactproduct", 17L, "stockmaterials", "A");
		KDBizException e = assertThrows(KDBizException.class,
				() -> CreateStockByBomUtils.getParamsMapByValue(1L, 1L, new Date(), 0L, tran, 1L, BigDecimal.ONE));
		// A transaction type without a BOM expansion definition throws an error saying that field
		// is empty.
		assertEquals("事务类型上面的【BOM展开定义】字段值为空，请检查数据。", e.getMessage());
	}

	@Test
	void stk18QuantityArithmetic() {
		DynamicObject unit = saved("bd_measureunits", 21L, "precision", 2, "precisionaccount", "1");
		BigDecimal std = MPDMMftGenStocksUtils.calculateStandQty(unit, "A", BigDecimal.ONE, BigDecimal.TEN, new BigDecimal(3),
				new BigDecimal(2));
		// With type "A", qty 10 scales the 3 ÷ 2 ratio to 15.00 at the unit's precision of 2.
		assertEquals(new BigDecimal("15.00"), std);
		// The figures fit 15 × (1 + 0.1) + 1 = 17.50 for "B" and 15 ÷ (1 − 0.1) + 1 = 17.666… →
		// 17.67 for "A".
		assertEquals(new BigDecimal("17.50"), MPDMMftGenStocksUtils.calculateDemadQty(unit, true, std, new BigDecimal("0.1"), BigDecimal.ONE, "B"));
		assertEquals(new BigDecimal("17.67"), MPDMMftGenStocksUtils.calculateDemadQty(unit, true, std, new BigDecimal("0.1"), BigDecimal.ONE, "A"));
		DynamicObject row = set(BusinessDataServiceHelper.newDynamicObject("pom_mftstock.stockentry"), "extraratioqty", new BigDecimal(12),
				"actissueqty", new BigDecimal(5), "rejectedqty", BigDecimal.ONE, "demandqty", new BigDecimal(10));
		// These fit 12 − 5 + 1 = 8 for the quantity that can still be sent, 10 − 5 + 1 = 6 for the
		// quantity not yet sent, and 5 − 1 = 4 for the WIP quantity.
		assertEquals(0, ((BigDecimal) MPDMMftGenStocksUtils.aculCanSendQty(row)).compareTo(new BigDecimal(8)));
		assertEquals(0, ((BigDecimal) MPDMMftGenStocksUtils.aculUnSendQty(row)).compareTo(new BigDecimal(6)));
		assertEquals(0, MPDMMftGenStocksUtils.aculWIPQty(row).compareTo(new BigDecimal(4)));
		assertEquals("B", MPDMMftGenStocksUtils.getIssuemode("11050"));
		// set changes precisionaccount on the same unit object to "2", for which 1 is expected
		// back.
		assertEquals(1, MPDMMftGenStocksUtils.getUnitPrecisionAccount(set(unit, "precisionaccount", "2")));
	}

	@Test
	void stk18ZeroDenominatorAndNoUnit() {
		KDBizException e = assertThrows(KDBizException.class,
				() -> MPDMMftGenStocksUtils.calculateStandQty(null, "A", BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO));
		// A zero denominator throws an error saying the denominator cannot be zero.
		assertEquals("分母不能为零。", e.getMessage());
		// A null unit falls back to precision 2.
		assertEquals(2, MPDMMftGenStocksUtils.getPrecision(null));
		assertEquals(4, MPDMMftGenStocksUtils.getRoundType(null));
		// With type "B" the 10 does not scale the result: 2 ÷ 3 rounds to 0.67.
		assertEquals(new BigDecimal("0.67"),
				MPDMMftGenStocksUtils.calculateStandQty(null, "B", BigDecimal.ONE, BigDecimal.TEN, new BigDecimal(2), new BigDecimal(3)));
	}
}
