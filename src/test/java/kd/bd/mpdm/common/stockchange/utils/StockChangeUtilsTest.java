/*
 * Tests StockChangeUtils around the stock change bill pom_xmftstock. It covers writing logs after
 * an operation, mapping entity names, building stock filters, filling a change row from a stock,
 * finding unaudited changes per stock number, and batch loaders keyed by id strings. seed runs
 * once before all tests and stores order MO-1 with entry 11 and material 8. It also stores
 * transaction type 55 with stock change on and backflush time A, orgs 100 and 101, stocks 800 (org
 * 100, entry 801, demand 10.00) and 810 (org 101, entry 811, demand 1.00), and F7 row 801. The
 * tests rely on these records.
 */
package kd.bd.mpdm.common.stockchange.utils;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.InMemoryDataModel;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.InMemoryFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StockChangeUtilsTest {

	private static final String CHANGE = "pom_xmftstock";
	private static final Date BEGIN = new Date(1_700_000_000_000L);
	private static DynamicObject orderEntry;
	private static DynamicObject tran;
	private static DynamicObject org;
	private static DynamicObject material;

	/**
	 * Appends one row to the named entry and sets alternating field and value pairs on it.
	 */
	private static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
		DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
		for (int i = 0; i < kv.length; i += 2) {
			row.set((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	/**
	 * Saves all given objects in one call and returns the same array for inline use.
	 */
	private static DynamicObject[] save(DynamicObject... objs) {
		SaveServiceHelper.save(objs);
		return objs;
	}

	/**
	 * Builds an audited stock bill with base quantity 5 and one stockentry row. It reads tran,
	 * orderEntry and material, so it must run after seed has set them.
	 */
	private static DynamicObject stock(long id, String billno, DynamicObject stockOrg, long entryId, String demandqty) {
		DynamicObject stock = obj("pom_mftstock", "id", id, "billno", billno, "billstatus", "C", "org", stockOrg, "transactiontypeid", tran,
				"orderentryid", orderEntry, "productid", material, "baseqty", new BigDecimal(5));
		row(stock, "stockentry", "id", entryId, "qtytype", "A", "demandqty", new BigDecimal(demandqty), "issuemode", "A");
		return stock;
	}

	@BeforeAll
	static void seed() {
		DynamicObject order = obj("pom_mftorder", "id", 1L, "billno", "MO-1");
		row(order, "treeentryentity", "id", 11L, "planstatus", "C", "bizstatus", "A", "planbegintime", BEGIN);
		tran = obj("mpdm_transactproduct", "id", 55L, "isstockchange", true, "backflushtime", "A");
		org = obj("bos_org", "id", 100L);
		material = obj("bd_material", "id", 8L);
		save(order, tran, org, material, obj("bos_org", "id", 101L));
		// Reloads the order so orderEntry is the stored row with id 11, which later stocks and
		// change rows reference.
		orderEntry = BusinessDataServiceHelper.loadSingle(1L, "pom_mftorder").getDynamicObjectCollection("treeentryentity").get(0);
		save(stock(800L, "MS-1", org, 801L, "10.00"), stock(810L, "MS-2", obj("bos_org", "id", 101L), 811L, "1.00"),
				obj("pom_mftstockf7", "id", 801L, "entryseq", 1, "qtytype", "A"));
	}

	@Test
	void chg1AfterLog() {
		// An earlier log for change entry 901. afterLog is expected to delete it and write a fresh
		// one.
		DynamicObject oldLog = obj("pom_xmftstocklog", "id", 950L, "stockchangeentryid", 901L);
		row(oldLog, "entryentity", "materialid", material, "entrychangetype", "", "qtytype", "", "demandqty", "");
		save(oldLog);
		DynamicObject unit = obj("bd_measureunits", "id", 2L, "precision", 2);
		DynamicObject bill = obj(CHANGE, "id", 900L, "billno", "BG-1", "org", org);
		// Row 901 modifies stock entry 801 from 10.00 to 12.00 and also changes the issue mode.
		// Row 902 is an added row. Row 903 has no stock number and produces no log, so bill 900
		// ends with two logs.
		row(bill, "stockentry", "id", 901L, "seq", 1, "entrychangetype", "B", "stockno", "MS-1", "entryidf",
				BusinessDataServiceHelper.loadSingle(801L, "pom_mftstockf7"), "stockentryid", "801", "materialid", material,
				"materialunitid", unit, "qtytype", "A", "demandqty", new BigDecimal("12.00"), "issuemode", "B");
		row(bill, "stockentry", "id", 902L, "seq", 2, "entrychangetype", "A", "stockno", "MS-1", "materialunitid", unit, "qtytype", "A",
				"demandqty", new BigDecimal("12.00"), "issuemode", "A");
		row(bill, "stockentry", "id", 903L, "seq", 3, "entrychangetype", "B", "stockno", "");

		StockChangeUtils.afterLog(new AfterOperationArgs(new DynamicObject[] { bill }));

		assertNull(BusinessDataServiceHelper.loadSingle(950L, "pom_xmftstocklog"));
		assertEquals(2, BusinessDataServiceHelper.load("pom_xmftstocklog", "id", new QFilter[] { new QFilter("stockchangeid", "=", 900L) }).length);
		DynamicObject log = log(901L);
		assertEquals(Arrays.asList("BG-1", "A", "1"), Arrays.asList(log.getString("changeno"), log.getString("billstatus"), log.getString("stockchangeentryseq")));
		DynamicObject entry = log.getDynamicObjectCollection("entryentity").get(0);
		// The modify log shows the demand as 10.00->12.00 ↑, stores the material id and uses a
		// Long key. The log entry has no issuemode property at all, and the added row's log shows
		// plain 12.00.
		assertEquals(Arrays.asList("B", "A", "10.00->12.00 ↑"), Arrays.asList(entry.getString("entrychangetype"), entry.getString("qtytype"), entry.getString("demandqty")));
		assertEquals(8L, entry.getLong("materialid_id"));
		assertTrue(entry.getPkValue() instanceof Long);
		assertFalse(entry.containsProperty("issuemode"));
		assertEquals("12.00", log(902L).getDynamicObjectCollection("entryentity").get(0).getString("demandqty"));
	}

	private static DynamicObject log(long entryId) {
		return BusinessDataServiceHelper.loadSingle("pom_xmftstocklog", "id", new QFilter[] { new QFilter("stockchangeentryid", "=", entryId) });
	}

	@Test
	void chg3EntityName() {
		// A known change entity maps to pom_mftstock. An unknown name falls back to the given
		// default, or throws when no default is given.
		assertEquals("pom_mftstock", StockChangeUtils.getEntityName(3, 1, CHANGE));
		assertEquals("x", StockChangeUtils.getEntityName(3, 1, "abc", "x"));
		KDBizException e = assertThrows(KDBizException.class, () -> StockChangeUtils.getEntityName(3, 1, "abc"));
		assertEquals("根据3abc获取1失败，请联系制造云mmc管理员维护实体映射。", e.getMessage());
	}

	private static List<Object> stockIds(List<QFilter> filters) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject stock : BusinessDataServiceHelper.load("pom_mftstock", "id", filters.toArray(new QFilter[0]))) {
			ids.add(stock.getPkValue());
		}
		return ids;
	}

	@Test
	void chg4StockFilter() {
		InMemoryDataModel model = new InMemoryDataModel(obj(CHANGE, "transactiontypeid", tran, "org", org));
		// The model-based filter has six conditions. With transaction type 55 and org 100 it
		// matches only stock 800. The no-argument filter matches both stocks, and a model without
		// type or org matches none.
		assertEquals(6, StockChangeUtils.getStockFilter(model).size());
		assertEquals(Collections.singletonList(800L), stockIds(StockChangeUtils.getStockFilter(model)));
		assertEquals(Arrays.asList(800L, 810L), stockIds(StockChangeUtils.getStockFilter()));
		assertTrue(stockIds(StockChangeUtils.getStockFilter(new InMemoryDataModel(obj(CHANGE)))).isEmpty());
	}

	/** A change bill with one row that has the fields of the change form. */
	private static InMemoryDataModel changeForm(DynamicObject headOrg) {
		DynamicObject bill = obj(CHANGE, "org", headOrg);
		DynamicObject row = row(bill, "stockentry", "materialid", material, "isbackflush", "B", "warehouseid",
				obj("bd_warehouse", "id", 60L, "isopenlocation", true), "location", null);
		// Sets each listed field to null so the row starts empty, and the assertions show only
		// what setStockInfo fills in.
		for (String f : ("stockid,stockno,productbaseqty,productbaseunit,producttransid,entryorderentryid,entryorderno,prodeptorgid,"
				+ "productno,rework,demanddate,backflushtime,productconfiguredcode,entrytracknumber,entrybdproject,qtynumerator,standqty,demandqty")
				.split(",")) {
			row.set(f, null);
		}
		return new InMemoryDataModel(bill);
	}

	@Test
	void chg5SetStockInfo() {
		save(obj("bd_warehouse", "id", 60L, "isopenlocation", true));
		DynamicObject stock = BusinessDataServiceHelper.loadSingle(800L, "pom_mftstock");
		InMemoryDataModel model = changeForm(org);
		InMemoryFormView view = new InMemoryFormView(model);
		// Fills row 0 from stock 800. It copies the stock id and number, rework true, backflush
		// time A from the transaction type, and base quantity 5, sets qtynumerator to zero, and
		// takes the order entry's begin time as the demand date. It puts warehouse 60 on the head,
		// and because that warehouse opens locations, the location field is enabled.
		StockChangeUtils.setStockInfo(stock, 0, 0, model, view);
		DynamicObject row = model.getEntryRowEntity("stockentry", 0);
		assertEquals(Arrays.asList("800", "MS-1", "true", "A"), Arrays.asList(row.getString("stockid"), row.getString("stockno"),
				row.getString("rework"), row.getString("backflushtime")));
		assertEquals(new BigDecimal(5), row.getBigDecimal("productbaseqty"));
		assertEquals(BigDecimal.ZERO, row.getBigDecimal("qtynumerator"));
		assertEquals(BEGIN, row.getDate("demanddate"));
		assertEquals(60L, model.getDataEntity().getLong("warehousefield_id"));
		assertEquals(Boolean.TRUE, view.getEnable("locationfield"));

		// A null stock clears the row. Without a head org the row is still filled, but the
		// location field's enable state is never set.
		StockChangeUtils.setStockInfo(null, 0, 0, model, view);
		assertNull(row.get("stockno"));
		InMemoryDataModel noOrg = changeForm(null);
		InMemoryFormView noOrgView = new InMemoryFormView(noOrg);
		StockChangeUtils.setStockInfo(stock, 0, 0, noOrg, noOrgView);
		assertEquals("MS-1", noOrg.getEntryRowEntity("stockentry", 0).getString("stockno"));
		assertNull(noOrgView.getEnable("locationfield"));
	}

	@Test
	void chg6UnauditedChanges() {
		// BG-0 is unaudited and holds MS-1, while BG-9 is audited and holds MS-2. Only MS-1 is
		// reported, with billno BG-0. A stock number missing from the maps gives false and null.
		DynamicObject pending = obj(CHANGE, "billno", "BG-0", "billstatus", "A");
		row(pending, "stockentry", "stockno", "MS-1");
		DynamicObject audited = obj(CHANGE, "billno", "BG-9", "billstatus", "C");
		row(audited, "stockentry", "stockno", "MS-2");
		save(pending, audited);
		DynamicObject bill = obj(CHANGE);
		DynamicObject ms1 = row(bill, "stockentry", "stockno", "MS-1");
		DynamicObject ms2 = row(bill, "stockentry", "stockno", "MS-2");
		DynamicObject[] bills = { bill };
		Map<String, Boolean> changed = StockChangeUtils.getStockNoChangeMap(bills, CHANGE);
		Map<String, String> billnos = StockChangeUtils.getStockNoChangeBillnoMap(bills, CHANGE);
		assertEquals(Collections.singletonMap("MS-1", true), changed);
		assertEquals(Collections.singletonMap("MS-1", "BG-0"), billnos);
		assertTrue(StockChangeUtils.changeExistUnAuditChange(ms1, changed));
		assertFalse(StockChangeUtils.changeExistUnAuditChange(ms2, changed));
		assertNull(StockChangeUtils.changeExistUnAuditChangeBillno(ms2, billnos));
	}

	@Test
	void chg7BatchLoaders() {
		DynamicObject stored = obj(CHANGE, "id", 700L, "billno", "BG-7");
		row(stored, "stockentry", "id", 701L, "stockentryid", "801", "entryorderentryid", orderEntry);
		DynamicObject manftech = obj("sfc_manftech", "id", 40L, "mftentryseq", orderEntry);
		DynamicObject log = obj("pom_xmftstocklog", "id", 960L, "stockchangeentryid", 701L);
		save(stored, manftech, log);
		// The second bill is unsaved and has no rows. Keys come out as strings: bill id 700, order
		// entry id 11 for the manftech record, and change entry id 701 for the log. The F7 map
		// instead uses Long 801, parsed from stockentryid.
		DynamicObject[] bills = { stored, obj(CHANGE) };

		assertEquals(Collections.singleton("700"), StockChangeUtils.getStockChangeMap(bills, CHANGE).keySet());
		assertEquals(40L, StockChangeUtils.getManftechMap(bills, CHANGE).get("11").getPkValue());
		assertEquals(960L, StockChangeUtils.getStockChangeLogMap(bills, CHANGE).get("701").getPkValue());
		Map<Object, DynamicObject> f7 = StockChangeUtils.getStockF7Map(new DynamicObject[] { stored }, "pom_mftstock");
		assertEquals(Collections.singleton(801L), f7.keySet());
		assertEquals("A", f7.get(801L).getString("qtytype"));
	}
}
