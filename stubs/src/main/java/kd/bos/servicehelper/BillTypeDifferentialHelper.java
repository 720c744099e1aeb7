// Stand-in for the Kingdee platform's BillTypeDifferentialHelper: the bill-type field controls of an entity, read
// from the store's records `bos_billtypecontrol` {entitynumber, field (field key), fieldname, mustinput}.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public class BillTypeDifferentialHelper {

	public static Map<String, BillTypeControlInfo> getFullControlInfos(String entity) {
		Map<String, BillTypeControlInfo> infos = new HashMap<>();
		for (DynamicObject c : ORMImpl.load("bos_billtypecontrol", new QFilter[] { new QFilter("entitynumber", "=", entity) }, null)) {
			infos.put(c.getString("field"), new BillTypeControlInfo(c.getString("fieldname"), c.getBoolean("mustinput")));
		}
		return infos;
	}
}
