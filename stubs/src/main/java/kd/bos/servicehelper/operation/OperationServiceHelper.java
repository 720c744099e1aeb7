// Stand-in for the Kingdee platform's OperationServiceHelper: the platform operations on the store (save stores;
// submit, audit, unsubmit, unaudit set billstatus B, C, A, A; delete removes a bill that is not submitted or
// audited). An operation that other modules' plug-ins define is accepted with its ids and changes nothing. A
// stored "bos_opfailure" record {entitynumber, operation, billid, message} makes that operation fail for that bill
// with that message (what other modules' validators would report).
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

	/**
	 * The option is ignored here, while the platform passes it on to the operation's plug-ins.
	 */
	public static OperationResult executeOperate(String op, String entity, Object[] pksOrObjects, OperateOption option) {
		OperationResult result = new OperationResult();
		List<String> messages = new ArrayList<>();
		boolean failed = false;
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
			String failure = failureOf(entity, op, bill.getPkValue());
			if (failure == null && "delete".equals(op)
					&& ("B".equals(bill.getString("billstatus")) || "C".equals(bill.getString("billstatus")))) {
				failure = String.format("%s: bill %s is submitted or audited and cannot be deleted.", entity, pk);
			}
			if (failure != null) {
				OperateErrorInfo error = new OperateErrorInfo(op, ErrorLevel.FatalError, bill.getPkValue());
				error.setMessage(failure);
				result.getAllErrorInfo().add(error);
				failed = true;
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
		result.setSuccess(messages.isEmpty() && !failed);
		if (!messages.isEmpty()) {
			result.setMessage(String.join("\n", messages));
		}
		return result;
	}

	/** The message of a stored failure of this operation on this bill, or null. */
	private static String failureOf(String entity, String op, Object pk) {
		for (DynamicObject f : ORMImpl.loadAll("bos_opfailure")) {
			if (entity.equals(f.getString("entitynumber")) && op.equals(f.getString("operation"))
					&& String.valueOf(pk).equals(f.getString("billid"))) {
				return f.getString("message");
			}
		}
		return null;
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
