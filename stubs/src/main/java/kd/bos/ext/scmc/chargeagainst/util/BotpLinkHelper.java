// Stand-in for the Kingdee platform's BotpLinkHelper: not written yet (compile only).
package kd.bos.ext.scmc.chargeagainst.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BotpLinkHelper {
	public static void clearBillLink(DynamicObject bill) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public static void clearBillEntryLink(DynamicObjectCollection entries) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
