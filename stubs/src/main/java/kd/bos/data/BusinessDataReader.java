// Stand-in for the Kingdee platform's BusinessDataReader: not written yet (compile only).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
	public static DynamicObject[] loadRefence(Object[] pks, DynamicObjectType type) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
