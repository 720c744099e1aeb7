/*
 * Runs the downstream ordertostock operation on component lists after an order has generated them.
 * The caller collects new list ids with addStockIdToSet after each save, then passes them to
 * callOrderToStock together with the lists it updated, so the operation runs once over all of
 * them.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 工单生成组件清单后的组件清单操作
 */
public class StockOpUtils {

	private static final Log logger = LogFactory.getLog(StockOpUtils.class);

	/** 工单生成组件清单后，组件清单执行的下游操作 */
	private static final String OP_ORDERTOSTOCK = "ordertostock";

	/**
	 * 保存成功的组件清单ID加入集合
	 */
	public static void addStockIdToSet(Set<Long> stockIds, OperationResult saveResult) {
		// Every successful pk is converted through its string form, so a non-numeric pk would
		// throw NumberFormatException.
		for (Object pk : saveResult.getSuccessPkIds()) {
			stockIds.add(Long.valueOf(pk.toString()));
		}
	}

	/**
	 * 对新生成与已更新的组件清单执行下游操作
	 */
	public static void callOrderToStock(String stockName, List<DynamicObject> updatedStocks, Set<Long> newStockIds) {
		// The LinkedHashSet puts new ids first and updated ones after; an id present in both is
		// sent only once, provided getPkValue returns a Long like the ids in the set.
		Set<Object> stockIds = new LinkedHashSet<>(newStockIds);
		for (DynamicObject stock : updatedStocks) {
			stockIds.add(stock.getPkValue());
		}
		// With nothing to process, no operation is executed.
		if (stockIds.isEmpty()) {
			return;
		}
		OperateOption option = OperateOption.create();
		// Three variables are set: ishasright marks the permission check as passed, and the two
		// ignore flags suppress warnings and interactive prompts, so the operation can run without
		// a user answering anything.
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		OperationResult result = OperationServiceHelper.executeOperate(OP_ORDERTOSTOCK, stockName, stockIds.toArray(), option);
		if (!result.isSuccess()) {
			// A failed operation is only logged; the caller does not learn of the failure.
			logger.error("callOrderToStock:" + result.getMessage());
		}
	}
}
