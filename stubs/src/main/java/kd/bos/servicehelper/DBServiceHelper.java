// Stand-in for the Kingdee platform's DBServiceHelper: ids from the stand-in's one sequence.
package kd.bos.servicehelper;

import kd.bos.orm.impl.ORMImpl;

public class DBServiceHelper {

	public static long genGlobalLongId() {
		return ORMImpl.nextId();
	}
}
