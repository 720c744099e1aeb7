package kd.bd.mpdm.common.mftorder.utils;

import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.obj;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.rows;
import static kd.bd.mpdm.common.mftorder.utils.StockCulTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class StockUndoTest {

	static String status(long stockId) {
		return BusinessDataServiceHelper.loadSingle(stockId, "pom_mrostock").getString("billstatus");
	}

	@Test
	void stk23UndoAndRestoreListsAroundReverseOperation() {
		DynamicObject card71 = saved("mpdm_mrocardroute", "id", 71L);
		DynamicObject card72 = saved("mpdm_mrocardroute", "id", 72L);
		DynamicObject[] entries = new DynamicObject[3];
		for (int i = 0; i < 3; i++) {
			entries[i] = obj("pom_mroorder.treeentryentity", "id", 2001L + i, "workcard", card72);
		}
		DynamicObject order = saved("pom_mroorder", "id", 200L, "treeentryentity", rows(entries));
		// 300: card changed, audited; 301: card changed, submitted; 302: same card
		String[] statuses = { "C", "B", "C" };
		for (int i = 0; i < 3; i++) {
			saved("pom_mrostock", "id", 300L + i, "orderentryid", entries[i], "workcard", i == 2 ? card72 : card71, "billstatus", statuses[i]);
		}
		Map<Long, String> undone = CreateStockUtils.unDoStock(order, "pom_mrostock");
		Map<Long, String> expected = new HashMap<>();
		expected.put(2001L, "audit");
		expected.put(2002L, "submit");
		assertEquals(expected, undone);
		assertEquals("A/A/C", status(300L) + "/" + status(301L) + "/" + status(302L));
		CreateStockUtils.reUnDoStock(order, "pom_mrostock", undone);
		assertEquals("C/B/C", status(300L) + "/" + status(301L) + "/" + status(302L));
	}
}
