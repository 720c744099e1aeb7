// Stand-in for the Kingdee platform's OperationServiceHelper: the platform operations on the store (save stores;
// submit, audit, unsubmit, unaudit set billstatus B, C, A, A; delete removes). An operation that other modules'
// plug-ins define is accepted with its ids and changes nothing.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.impl.ORMImpl;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String op, String entity, Object[] pksOrObjects, OperateOption option) {
		OperationResult result = new OperationResult();
		List<String> messages = new ArrayList<>();
		for (Object item : pksOrObjects) {
			if ("save".equals(op) && item instanceof DynamicObject) {
				ORMImpl.save((DynamicObject) item);
				result.getSuccessPkIds().add(((DynamicObject) item).getPkValue());
				continue;
			}
			Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
			DynamicObject bill = ORMImpl.load(entity, pk);
			if (bill == null) {
				OperateErrorInfo error = new OperateErrorInfo("notfound", ErrorLevel.FatalError, pk);
				error.setMessage(String.format("%s: bill %s does not exist.", entity, pk));
				result.getAllErrorInfo().add(error);
				messages.add(error.getMessage());
				continue;
			}
			String status = statusAfter(op);
			if ("delete".equals(op)) {
				ORMImpl.delete(entity, bill.getPkValue());
			} else if (status != null) {
				bill.set("billstatus", status);
				ORMImpl.save(bill);
			}
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		result.setSuccess(messages.isEmpty());
		if (!messages.isEmpty()) {
			result.setMessage(String.join("\n", messages));
		}
		return result;
	}

	private static String statusAfter(String op) {
		switch (op) {
		case "submit":
			return "B";
		case "audit":
			return "C";
		case "unsubmit":
		case "unaudit":
			return "A";
		default:
			return null;
		}
	}
}
