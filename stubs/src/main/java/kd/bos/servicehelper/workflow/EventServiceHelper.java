// Stand-in for the Kingdee platform's EventServiceHelper: a triggered event is kept in the store as a record of
// "bos_eventrecord" {eventnumber, params, createtime}; no subscriber runs.
package kd.bos.servicehelper.workflow;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;

public class EventServiceHelper {

	public static void triggerEventSubscribe(String event, String json) {
		DynamicObject record = ORM.create().newDynamicObject("bos_eventrecord");
		record.set("eventnumber", event);
		record.set("params", json);
		record.set("createtime", new Date());
		ORMImpl.save(record);
	}
}
