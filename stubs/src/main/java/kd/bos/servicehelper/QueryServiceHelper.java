// Stand-in for the Kingdee platform's QueryServiceHelper: flat rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static boolean exists(String entity, Object pk) {
		return ORMImpl.load(entity, pk) != null;
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return ORMImpl.queryRows(entity, fields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		return ORMImpl.queryRows(entity, fields, filters, orderBy);
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = ORMImpl.queryRows(entity, fields, filters, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		return ORMImpl.queryDataSet(entity, fields, filters, orderBy);
	}
}
