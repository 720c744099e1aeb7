// Stand-in for the Kingdee platform's SequenceReader: gives ids from the stand-in's one sequence.
package kd.bos.orm.sequence;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMImpl;

public class SequenceReader {

	public SequenceReader(DBRoute route) {
	}

	public void autoSetPrimaryKey(Object data, IDataEntityType type) {
		Collection<?> objs = data instanceof Object[] ? Arrays.asList((Object[]) data) : (Collection<?>) data;
		for (Object obj : objs) {
			ORMImpl.assignIds((DynamicObject) obj);
		}
	}
}
