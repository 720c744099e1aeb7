// Stand-in for the Kingdee platform's CommonUtil: not written yet (compile only).
package kd.bos.ext.scmc.chargeagainst.util;

import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtil {
	public static List<String> getAmoutAndQtyFieldList(DynamicObject bill, String entryKey) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public static OperateOption getCaOption() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public static String getBillNo(DynamicObject bill) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
