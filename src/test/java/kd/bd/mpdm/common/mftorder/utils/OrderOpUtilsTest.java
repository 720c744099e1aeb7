package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.OrdData.load;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.named;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.obj;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.row;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.save;
import static kd.bd.mpdm.common.mftorder.utils.OrdData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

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

/**
 * Covers OrderOpUtils helpers, plus ReadManuVersionUtils.getLockListByName, against shared seed
 * data. The seed is order 100 with entries 1001 and 1002, list 500 (ST-1, billstatus "A") on entry
 * 1001, list 501 (ST-2, billstatus "C") on entry 1002, and a data-lock record for object "500".
 * The tests check BOM type and BOM material validation, loading orders and linked list or plan
 * ids, id-list text conversion, update blocking by locks, event-based list generation, and the
 * error text built from an operation result.
 */
class OrderOpUtilsTest {

	private static DynamicObject entry1001;
	private static DynamicObject entry1002;

	@BeforeAll
	static void seed() {
		DynamicObject order = obj("pom_mftorder", 100L, "billno", "MO-001");
		entry1001 = row(order, "treeentryentity", "id", 1001L);
		entry1002 = row(order, "treeentryentity", "id", 1002L);
		save(order);
		saved("pom_mftstock", 500L, "billno", "ST-1", "billstatus", "A", "orderentryid", entry1001);
		saved("pom_mftstock", 501L, "billno", "ST-2", "billstatus", "C", "orderentryid", entry1002);
		// This lock record on object "500" is what makes updateBill reject list 500 in stk4.
		saved("bos_datalock", 900L, "objectid", "500");
	}

	@Test
	void ord3BomTypeAndBomMaterial() {
		DynamicObject mft20 = obj("bd_materialmftinfo", 20L, "masterid", named("bd_material", 50L, "M-50"));
		DynamicObject tran = obj("mpdm_transactproduct", 12L, "name", "标准生产");
		row(tran, "bomtypes", "fbasedataid", named("pdm_bomtype", 7L, "7"));
		tran.set("bomtypes", tran.getDynamicObjectCollection("bomtypes"));
		DynamicObject bom = obj("pdm_mftbom", 300L, "number", "BOM-300", "type", named("pdm_bomtype", 8L, "8"), "material", mft20);
		DynamicObject order = obj("pom_mftorder", 110L, "transactiontype", tran);
		DynamicObject entry = row(order, "treeentryentity", "bomid", bom, "producttype", "C", "material", mft20);
		Map<Object, DynamicObject> bomMap = Collections.singletonMap(300L, bom);
		ExtendedDataEntity ext = new ExtendedDataEntity(order);

		// The transaction type allows only BOM type 7, while the entry's BOM has type 8.
		assertEquals("生产事务类型（标准生产）中的BOM类型与分录BOM（BOM-300）的类型不一致，请修改。", OrderOpUtils.validateBOMType(ext, bomMap));
		// Once the types match, null is returned. The next mismatch comes from the BOM's material
		// master (51) differing from the entry's (M-50).
		bom.set("type", obj("pdm_bomtype", 7L));
		assertNull(OrderOpUtils.validateBOMType(ext, bomMap));
		bom.set("material", obj("bd_materialmftinfo", 21L, "masterid", named("bd_material", 51L, "M-51")));
		assertEquals("主物料BOM“BOM-300”与物料“M-50”无关联关系。", OrderOpUtils.validateBOMType(ext, bomMap));

		// No BOM on the entry, an empty BOM-type list, or no transaction type each make validation
		// return null.
		entry.set("bomid", null);
		assertNull(OrderOpUtils.validateBOMType(ext, bomMap));
		tran.getDynamicObjectCollection("bomtypes").clear();
		assertNull(OrderOpUtils.validateBOMType(ext, bomMap));
		order.set("transactiontype", null);
		assertNull(OrderOpUtils.validateBOMType(ext, bomMap));
	}

	@Test
	void ord4LoadOrdersById() {
		// The returned map is keyed by order id. An empty id set gives an empty map.
		assertEquals("MO-001", OrderOpUtils.getMftOrderDataMap(Collections.singleton(100L), "pom_mftorder").get(100L).getString("billno"));
		assertTrue(OrderOpUtils.getMftOrderDataMap(Collections.emptySet(), "pom_mftorder").isEmpty());
	}

	@Test
	void ord5ListAndPlanIdsOfOrderEntries() {
		saved("sfc_manftech", 700L, "mftentryseq", entry1001);
		// Lists are matched to the given order entry ids through orderentryid, and plans through
		// mftentryseq. An empty id list returns an empty list.
		assertEquals(Arrays.asList(500L), OrderOpUtils.queryStockIdByOrderEntrys(Arrays.asList(1001L), "pom_mftstock"));
		assertEquals(Arrays.asList(700L), OrderOpUtils.queryManuTechIdByOrderEntrys(Arrays.asList(1001L), "sfc_manftech"));
		assertTrue(OrderOpUtils.queryStockIdByOrderEntrys(new ArrayList<>(), "pom_mftstock").isEmpty());
	}

	@Test
	void ord6IdListText() {
		// Ids are joined with ";" and split back into Longs. Both an empty and a null string give
		// an empty list.
		assertEquals("1;2;3", OrderOpUtils.listToString(Arrays.asList(1L, 2L, 3L)));
		assertEquals(Arrays.asList(1L, 2L, 3L), OrderOpUtils.stringToList("1;2;3"));
		assertTrue(OrderOpUtils.stringToList("").isEmpty());
		assertTrue(OrderOpUtils.stringToList(null).isEmpty());
	}

	@Test
	void stk4LockedListsBlockTheUpdate() {
		DynamicObject locked = load("pom_mftstock", 500L);
		KDBizException e = assertThrows(KDBizException.class, () -> OrderOpUtils.updateBill(Arrays.asList(locked)));
		// The message names the blocked list by its billno.
		assertEquals("下游单据：[ST-1]正在被编辑或操作。", e.getMessage());
		// Of the queried lists 500 and 501, only 500's order entry 1001 is returned.
		assertEquals(Arrays.asList(1001L), ReadManuVersionUtils.getLockListByName("orderentryid",
				QueryServiceHelper.query("pom_mftstock", "id,billstatus,orderentryid", new QFilter[] { new QFilter("id", "in", Arrays.asList(500L, 501L)) })));

		DynamicObject free = saved("pom_mftstock", 502L, "billstatus", "A", "orderentryid", entry1002, "remark", "updated");
		// With billstatus changed to "C", the same list no longer blocks the update, and the
		// changes to both lists are saved.
		locked.set("billstatus", "C");
		locked.set("remark", "updated");
		free.set("billno", "ST-3");
		OrderOpUtils.updateBill(Arrays.asList(free, locked));
		assertEquals(Arrays.asList("ST-3", "updated"), Arrays.asList(load("pom_mftstock", 502L).getString("billno"), load("pom_mftstock", 500L).getString("remark")));
	}

	@Test
	void stk5GenerationThroughEvents() {
		// The order form parameters set evtgenstockmax to 20 and evtgenstockbatch to 2, and
		// isGenStockByEvent and sendEventGenStock read them.
		saved("bos_billparameter", 950L, "formid", "pom_mftorder", "params", "{\"evtgenstockmax\":20,\"evtgenstockbatch\":2}");
		// Event generation is chosen only for pom_mftstock with a count above the max. A count of
		// 50 qualifies, exactly 20 does not, and the om entity never does.
		assertTrue(OrderOpUtils.isGenStockByEvent("pom_mftstock", 50));
		assertFalse(OrderOpUtils.isGenStockByEvent("om_mftstock", 50));
		assertFalse(OrderOpUtils.isGenStockByEvent("pom_mftstock", 20));

		// Three bill numbers with a batch size of 2 give two events carrying 2 and 1 numbers.
		OrderOpUtils.sendEventGenStock(new LinkedHashSet<>(Arrays.asList("MO1", "MO2", "MO3")));
		List<Integer> batches = new ArrayList<>();
		for (DynamicObject event : BusinessDataServiceHelper.load("bos_eventrecord", "eventnumber,params", null)) {
			assertEquals("pom_mftorder.genStockEvent", event.getString("eventnumber"));
			batches.add(JSON.parseObject(event.getString("params")).getJSONArray("billNos").size());
		}
		// Sorting makes the check independent of the order in which the events are loaded.
		Collections.sort(batches);
		assertEquals(Arrays.asList(1, 2), batches);
	}

	@Test
	void msc20ErrorTextOfOperationResult() {
		OperationResult result = new OperationResult();
		ValidateResult validate = new ValidateResult("mustinput");
		OperateErrorInfo error = new OperateErrorInfo("mustinput", ErrorLevel.FatalError, 1L);
		error.setMessage("物料为空");
		validate.getAllErrorInfo().add(error);
		result.getValidateResult().getValidateErrors().add(validate);
		// The message comes from the validation errors. Once a result message is set, it is
		// prepended with no separator.
		assertEquals("物料为空", OrderOpUtils.getErrDetail(result));
		result.setMessage("保存失败");
		assertEquals("保存失败物料为空", OrderOpUtils.getErrDetail(result));
	}
}
