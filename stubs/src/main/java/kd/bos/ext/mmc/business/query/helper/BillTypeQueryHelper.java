// Stand-in for the Kingdee platform's BillTypeQueryHelper: not written yet (compile only).
package kd.bos.ext.mmc.business.query.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BillTypeQueryHelper {
	public static DynamicObject getBillTypesCache(String entity) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
