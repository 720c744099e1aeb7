// Stand-in for the Kingdee platform's BillTypeDifferentialHelper: not written yet (compile only).
package kd.bos.servicehelper;

import java.util.Map;
import kd.bos.entity.BillTypeControlInfo;

public class BillTypeDifferentialHelper {
	public static Map<String, BillTypeControlInfo> getFullControlInfos(String entity) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
