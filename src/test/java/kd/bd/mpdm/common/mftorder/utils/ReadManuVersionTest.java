package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.load;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ReadManuVersionTest {

	private static final Map<Long, DynamicObject> ENTRIES = new HashMap<>();

	private static DynamicObject order(long id, long... entryIds) {
		DynamicObject order = obj("pom_mftorder", id);
		order.set("org_id", 1L);
		for (long entryId : entryIds) {
			DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
			entry.set("id", entryId);
			entry.set("materielmasterid_id", 50L);
			entry.set("configuredcode_id", entryId == 1001L ? 60L : 61L);
			ENTRIES.put(entryId, entry);
		}
		save(order);
		return order;
	}

	/** 目标单据：一行分录，关联到工单分录 */
	private static void linked(String entity, String entryKey, long id, long orderId, long orderEntryId) {
		DynamicObject bill = obj(entity, id);
		DynamicObject row = bill.getDynamicObjectCollection(entryKey).addNew();
		DynamicObject lk = row.getDynamicObjectCollection(entryKey + "_lk").addNew();
		lk.set(entryKey + "_lk_stableid", EntityMetadataCache.loadTableDefine("pom_mftorder", "treeentryentity").getTableId());
		lk.set(entryKey + "_lk_sbillid", orderId);
		lk.set(entryKey + "_lk_sid", orderEntryId);
		bill.set("orderentryid", ENTRIES.get(orderEntryId));
		save(bill);
	}

	@BeforeAll
	static void seed() {
		order(100L, 1001L, 1002L);
		order(101L, 1011L);
		linked("im_mdc_mftproorder", "billentry", 800L, 100L, 1001L);
		linked("pom_mftstock", "stockentry", 500L, 100L, 1001L);
		linked("pom_mftstock", "stockentry", 501L, 101L, 1011L);
	}

	@Test
	void ord14ApplyManufacturingVersion() {
		DynamicObject bom = obj("pdm_mftbom", 300L);
		DynamicObject route = obj("pdm_route", 400L);
		DynamicObject person = obj("bos_user", 11L);
		DynamicObject version = obj("pdm_manuversion", 900L);
		version.set("bom", bom);
		version.set("processroute", route);
		version.set("person", person);
		save(bom, route, person, version);
		OperateOption option = OperateOption.create();
		option.setVariableValue("manuversion", "900");
		option.setVariableValue("expendbomtime", "1700000000000");
		DynamicObject[] orders = { load("pom_mftorder", 100L) };

		List<Long> ids = ReadManuVersionUtils.filterList(ReadManuVersionUtils.getLongList("1001,", orders), orders);
		assertEquals(Collections.singletonList(1001L), ids);
		Map<Long, DynamicObject> entryMap = new HashMap<>();
		ReadManuVersionUtils.updateOrderEntry(orders[0], (String) ReadManuVersionUtils.getVariableValue(option, "expendbomtime"), ids,
				entryMap, (DynamicObject) ReadManuVersionUtils.getVariableValue(option, "manuversion"));

		DynamicObject e1001 = entryMap.get(1001L);
		assertEquals(new Date(1700000000000L), e1001.getDate("expendbomtime"));
		assertEquals(900L, e1001.getLong("manuversion"));
		assertEquals(11L, e1001.getLong("scheduler"));
		assertEquals(300L, e1001.getLong("bomid"));
		assertEquals(400L, e1001.getLong("processroute"));
		assertEquals(0L, entryMap.get(1002L).getLong("manuversion"));
		assertNull(entryMap.get(1002L).getDate("expendbomtime"));
	}

	@Test
	void ord14OptionsAndIdsLeftEmpty() {
		assertEquals(Arrays.asList(1001L, 1002L), ReadManuVersionUtils.getLongList("", new DynamicObject[] { load("pom_mftorder", 100L) }));
		OperateOption option = OperateOption.create();
		long now = Long.parseLong((String) ReadManuVersionUtils.getVariableValue(option, "expendbomtime"));
		assertTrue(Math.abs(now - System.currentTimeMillis()) < 60_000L);
		assertNull(ReadManuVersionUtils.getVariableValue(option, "manuversion"));
		assertEquals("", ReadManuVersionUtils.getVariableValue(option, "other"));
	}

	@Test
	void ord17PushedOrdersEntriesAndLists() {
		ExtendedDataEntity[] pushed = { new ExtendedDataEntity(load("pom_mftorder", 100L)) };
		assertEquals(Collections.singleton(100L), ReadManuVersionUtils.getPushOrderIdSet(pushed));
		assertEquals(Collections.singleton(1001L), ReadManuVersionUtils.getPushOrderEntryIdSet(pushed));
		assertSame(pushed[0].getDataEntity(), ReadManuVersionUtils.getDym(pushed)[0]);

		ExtendedDataEntity[] listOnly = { new ExtendedDataEntity(load("pom_mftorder", 101L)) };
		assertTrue(ReadManuVersionUtils.getPushOrderIdSet(listOnly).isEmpty());
		assertTrue(ReadManuVersionUtils.getPushOrderEntryIdSet(listOnly).isEmpty());

		DB.execute(DBRoute.of("scm"), "insert into t_pom_xmanustockentry_b (fid, fstockid) values (?, ?)", new Object[] { 1L, 500L });
		assertEquals(Collections.singletonList(1001L), ReadManuVersionUtils.getPushOrderEntryIdSet(
				QueryServiceHelper.query("pom_mftstock", "id,orderentryid", new QFilter[] { new QFilter("id", "in", Arrays.asList(500L, 501L)) }),
				"orderentryid", "pom_mftstock"));
	}

	@Test
	void ord18ProductConfigurations() {
		DynamicObject configure = obj("pdm_productconfigure", 70L);
		configure.set("materielno_id", 50L);
		configure.set("prodorgid_id", 1L);
		configure.set("masterconfigcode_id", 60L);
		save(configure);
		assertEquals(Collections.singletonList(70L), ReadManuVersionUtils.getProductConfigure(Arrays.asList(1001L)));
		assertTrue(ReadManuVersionUtils.getProductConfigure(Arrays.asList(1002L)).isEmpty());
	}

	@Test
	void ord15RebuildListsByBom() throws Exception {
		CreateStockTest.mapping();
		DynamicObject org = CreateStockTest.save("bos_org", 61L, "number", "O61", "name", "Org61");
		DynamicObject product = CreateStockTest.material(561L, org, false);
		DynamicObject bom = CreateStockTest.bom(2061L, product, CreateStockTest.material(661L, org, true));
		DynamicObject o = CreateStockTest.order(960L, org, CreateStockTest.bomTran(62L), product, null, "bomid", bom);
		DynamicObject stock = CreateStockUtils.getStocks(Collections.singletonList(o), "save", "pom_mftstock").getSaveStocks().get(0);
		stock.getDynamicObjectCollection("stockentry").addNew();
		stock.getDynamicObjectCollection("stockentry").addNew();
		save(stock);
		Map<Long, DynamicObject> entryMap = Collections.singletonMap(9601L, o.getDynamicObjectCollection("treeentryentity").get(0));
		List<DynamicObject> lists = new ArrayList<>();
		ReadManuVersionUtils.updateStock(entryMap, lists, Collections.singletonList(o), Collections.singletonList(9601L));

		assertEquals(1, lists.size());
		assertEquals(2061L, lists.get(0).getLong("bomid"));
		DynamicObjectCollection rows = lists.get(0).getDynamicObjectCollection("stockentry");
		assertEquals(1, rows.size());
		assertEquals(661L, rows.get(0).getLong("materielmasterid"));
		assertEquals(1, rows.get(0).getInt("seq"));
		List<DynamicObject> none = new ArrayList<>();
		ReadManuVersionUtils.updateStock(entryMap, none, Collections.singletonList(o), Collections.singletonList(9999L));
		assertTrue(none.isEmpty());
	}

	@Test
	void ord16RebuildProcessPlansByRoute() {
		DynamicObject unit = obj("bd_measureunits", 3L);
		unit.set("precision", 2);
		unit.set("precisionaccount", "1");
		DynamicObject mft = obj("bd_materialmftinfo", 20L);
		mft.set("masterid", obj("bd_material", 50L));
		DynamicObject route = obj("pdm_route", 410L);
		route.getDynamicObjectCollection("entryentity").addNew().set("processseq", "1");
		for (int i = 0; i < 3; i++) {
			DynamicObject opr = route.getDynamicObjectCollection("processentry").addNew();
			opr.set("firstcheck", false);
			opr.set("headqty", BigDecimal.ONE);
			opr.set("operationqty", BigDecimal.ONE);
			opr.set("headunit", unit);
			opr.set("operationunit", unit);
		}
		DynamicObject tran = obj("mpdm_transactproduct", 13L);
		tran.set("versionreq", true);
		DynamicObject tech = obj("sfc_manftech", 700L);
		tech.set("mftentryseq", ENTRIES.get(1001L));
		tech.set("processroute", obj("pdm_route", 411L));
		tech.set("transactiontype", tran);
		tech.set("qty", BigDecimal.TEN);
		tech.getDynamicObjectCollection("proentryentity").addNew();
		for (int i = 0; i < 2; i++) {
			tech.getDynamicObjectCollection("oprentryentity").addNew().getDynamicObjectCollection("actsubentryentity");
		}
		save(unit, mft, route, obj("pdm_route", 411L), tran, tech);
		DynamicObject entry = load("pom_mftorder", 100L).getDynamicObjectCollection("treeentryentity").get(0);
		entry.set("processroute", route);
		entry.set("material", mft);
		entry.set("baseunit", unit);
		entry.set("baseqty", BigDecimal.TEN);
		List<DynamicObject> plans = new ArrayList<>();
		ReadManuVersionUtils.updateTechnics("sfc_manftech", Collections.singletonMap(1001L, entry), plans, Arrays.asList(1001L));

		assertEquals(1, plans.size());
		assertEquals(410L, plans.get(0).getLong("processroute"));
		assertEquals(1, plans.get(0).getDynamicObjectCollection("proentryentity").size());
		DynamicObjectCollection oprs = plans.get(0).getDynamicObjectCollection("oprentryentity");
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(oprs.get(0).getInt("seq"), oprs.get(1).getInt("seq"), oprs.get(2).getInt("seq")));
		// 工艺路线未变：工序保持
		oprs.remove(2);
		ReadManuVersionUtils.updateTechnics("sfc_manftech", Collections.singletonMap(1001L, entry), plans, Arrays.asList(1001L));
		assertEquals(2, plans.get(0).getDynamicObjectCollection("oprentryentity").size());
	}
}
