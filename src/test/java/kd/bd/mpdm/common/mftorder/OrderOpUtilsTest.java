package kd.bd.mpdm.common.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.mftorder.utils.ReadManuVersionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrderOpUtilsTest {

	private static DynamicObject newObject(String entity, long id) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		return obj;
	}

	private static DynamicObject numbered(String entity, long id, String number) {
		DynamicObject obj = newObject(entity, id);
		obj.set("number", number);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	private static DynamicObject stock(long id, String billno, String billstatus, DynamicObject orderEntry) {
		DynamicObject stock = newObject("pom_mftstock", id);
		stock.set("billno", billno);
		stock.set("billstatus", billstatus);
		stock.set("orderentryid", orderEntry);
		SaveServiceHelper.save(new DynamicObject[] { stock });
		return stock;
	}

	private static DynamicObject entry1001;
	private static DynamicObject entry1002;

	@BeforeAll
	static void seed() {
		DynamicObject order = newObject("pom_mftorder", 100L);
		order.set("billno", "MO-001");
		entry1001 = order.getDynamicObjectCollection("treeentryentity").addNew();
		entry1001.set("id", 1001L);
		entry1002 = order.getDynamicObjectCollection("treeentryentity").addNew();
		entry1002.set("id", 1002L);
		SaveServiceHelper.save(new DynamicObject[] { order });
		stock(500L, "ST-1", "A", entry1001);
		stock(501L, "ST-2", "C", entry1002);
		DynamicObject lock = newObject("bos_datalock", 900L);
		lock.set("objectid", "500");
		SaveServiceHelper.save(new DynamicObject[] { lock });
	}

	@Test
	void ord3BomTypeAndBomMaterial() {
		DynamicObject type7 = numbered("pdm_bomtype", 7L, "7");
		DynamicObject type8 = numbered("pdm_bomtype", 8L, "8");
		DynamicObject m50 = numbered("bd_material", 50L, "M-50");
		DynamicObject m51 = numbered("bd_material", 51L, "M-51");
		DynamicObject mft20 = newObject("bd_materialmftinfo", 20L);
		mft20.set("masterid", m50);
		DynamicObject mft21 = newObject("bd_materialmftinfo", 21L);
		mft21.set("masterid", m51);
		DynamicObject tran = newObject("mpdm_transactproduct", 12L);
		tran.set("name", "标准生产");
		tran.getDynamicObjectCollection("bomtypes").addNew().set("fbasedataid", type7);
		tran.set("bomtypes", tran.getDynamicObjectCollection("bomtypes"));
		DynamicObject bom = numbered("pdm_mftbom", 300L, "BOM-300");
		bom.set("type", type8);
		bom.set("material", mft20);
		DynamicObject order = newObject("pom_mftorder", 110L);
		order.set("transactiontype", tran);
		DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
		entry.set("bomid", bom);
		entry.set("producttype", "C");
		entry.set("material", mft20);
		Map<Object, DynamicObject> bomMap = Collections.singletonMap(300L, bom);
		ExtendedDataEntity ext = new ExtendedDataEntity(order);

		assertEquals("生产事务类型（标准生产）中的BOM类型与分录BOM（BOM-300）的类型不一致，请修改。", OrderOpUtils.validateBOMType(ext, bomMap));
		bom.set("type", type7);
		assertNull(OrderOpUtils.validateBOMType(ext, bomMap));
		bom.set("material", mft21);
		assertEquals("主物料BOM“BOM-300”与物料“M-50”无关联关系。", OrderOpUtils.validateBOMType(ext, bomMap));

		entry.set("bomid", null);
		assertNull(OrderOpUtils.validateBOMType(ext, bomMap));
		tran.getDynamicObjectCollection("bomtypes").clear();
		assertNull(OrderOpUtils.validateBOMType(ext, bomMap));
		order.set("transactiontype", null);
		assertNull(OrderOpUtils.validateBOMType(ext, bomMap));
	}

	@Test
	void ord4LoadOrdersById() {
		Map<Long, DynamicObject> orders = OrderOpUtils.getMftOrderDataMap(Collections.singleton(100L), "pom_mftorder");
		assertEquals(1, orders.size());
		assertEquals("MO-001", orders.get(100L).getString("billno"));
		assertTrue(OrderOpUtils.getMftOrderDataMap(Collections.emptySet(), "pom_mftorder").isEmpty());
	}

	@Test
	void ord5ListAndPlanIdsOfOrderEntries() {
		DynamicObject tech = newObject("sfc_manftech", 700L);
		tech.set("mftentryseq", entry1001);
		SaveServiceHelper.save(new DynamicObject[] { tech });
		assertEquals(Collections.singletonList(500L), OrderOpUtils.queryStockIdByOrderEntrys(Arrays.asList(1001L), "pom_mftstock"));
		assertEquals(Collections.singletonList(700L), OrderOpUtils.queryManuTechIdByOrderEntrys(Arrays.asList(1001L), "sfc_manftech"));
		assertTrue(OrderOpUtils.queryStockIdByOrderEntrys(Collections.emptyList(), "pom_mftstock").isEmpty());
	}

	@Test
	void ord6IdListText() {
		assertEquals("1;2;3", OrderOpUtils.listToString(Arrays.asList(1L, 2L, 3L)));
		assertEquals(Arrays.asList(1L, 2L, 3L), OrderOpUtils.stringToList("1;2;3"));
		assertTrue(OrderOpUtils.stringToList("").isEmpty());
		assertTrue(OrderOpUtils.stringToList(null).isEmpty());
	}

	@Test
	void stk4LockedListsBlockTheUpdate() {
		DynamicObject locked = BusinessDataServiceHelper.loadSingle(500L, "pom_mftstock");
		KDBizException e = assertThrows(KDBizException.class, () -> OrderOpUtils.updateBill(Arrays.asList(locked)));
		assertEquals("下游单据：[ST-1]正在被编辑或操作。", e.getMessage());

		assertEquals(Collections.singletonList(1001L), ReadManuVersionUtils.getLockListByName("orderentryid",
				QueryServiceHelper.query("pom_mftstock", "id,billstatus,orderentryid", new QFilter[] { new QFilter("id", "in", Arrays.asList(500L, 501L)) })));

		DynamicObject free = stock(502L, "ST-3", "A", entry1002);
		free.set("remark", "updated");
		locked.set("billstatus", "C");
		locked.set("remark", "updated");
		OrderOpUtils.updateBill(Arrays.asList(free, locked));
		assertEquals("updated", BusinessDataServiceHelper.loadSingle(502L, "pom_mftstock").getString("remark"));
		assertEquals("updated", BusinessDataServiceHelper.loadSingle(500L, "pom_mftstock").getString("remark"));
	}

	@Test
	void stk5GenerationThroughEvents() {
		DynamicObject param = newObject("bos_billparameter", 950L);
		param.set("formid", "pom_mftorder");
		param.set("params", "{\"evtgenstockmax\":20,\"evtgenstockbatch\":2}");
		SaveServiceHelper.save(new DynamicObject[] { param });
		assertTrue(OrderOpUtils.isGenStockByEvent("pom_mftstock", 50));
		assertFalse(OrderOpUtils.isGenStockByEvent("om_mftstock", 50));
		assertFalse(OrderOpUtils.isGenStockByEvent("pom_mftstock", 20));

		OrderOpUtils.sendEventGenStock(new LinkedHashSet<>(Arrays.asList("MO1", "MO2", "MO3")));
		Map<Integer, Integer> batches = new HashMap<>();
		for (DynamicObject event : BusinessDataServiceHelper.load("bos_eventrecord", "eventnumber,params", null)) {
			assertEquals("pom_mftorder.genStockEvent", event.getString("eventnumber"));
			int size = JSON.parseObject(event.getString("params")).getJSONArray("billNos").size();
			batches.merge(size, 1, Integer::sum);
		}
		Map<Integer, Integer> expected = new HashMap<>();
		expected.put(2, 1);
		expected.put(1, 1);
		assertEquals(expected, batches);
	}

	@Test
	void msc20ErrorTextOfOperationResult() {
		OperationResult result = new OperationResult();
		ValidateResult validate = new ValidateResult("mustinput");
		OperateErrorInfo error = new OperateErrorInfo("mustinput", ErrorLevel.FatalError, 1L);
		error.setMessage("物料为空");
		validate.getAllErrorInfo().add(error);
		result.getValidateResult().getValidateErrors().add(validate);
		assertEquals("物料为空", OrderOpUtils.getErrDetail(result));
		result.setMessage("保存失败");
		assertEquals("保存失败物料为空", OrderOpUtils.getErrDetail(result));
	}
}
