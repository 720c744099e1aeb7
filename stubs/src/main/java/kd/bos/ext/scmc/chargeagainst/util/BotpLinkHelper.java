// Stand-in for the Kingdee platform's BotpLinkHelper: clears the BOTP link rows that a bill carries (the head's
// "billhead_lk" rows, an entry row's "<entry>_lk" rows), so that a copied bill starts without links.
package kd.bos.ext.scmc.chargeagainst.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BotpLinkHelper {

	public static void clearBillLink(DynamicObject bill) {
		clearLinks(bill);
	}

	public static void clearBillEntryLink(DynamicObjectCollection entries) {
		for (DynamicObject row : entries) {
			clearLinks(row);
		}
	}

	private static void clearLinks(DynamicObject obj) {
		for (String name : obj.valueNames()) {
			if (name.endsWith("_lk") && obj.rawValue(name) instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) obj.rawValue(name)).clear();
			}
		}
	}
}
