// Stand-in for the Kingdee platform's ORM: new objects, ids and queries over the in-memory store (ORMImpl).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public abstract class ORM {

	public static ORM create() {
		return new ORMImpl();
	}

	public abstract long genLongId(String entity);

	public abstract DynamicObject newDynamicObject(String entity);

	public abstract DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy);

	public abstract DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters);
}
