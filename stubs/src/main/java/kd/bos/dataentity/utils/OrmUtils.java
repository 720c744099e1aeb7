// Stand-in for the Kingdee platform's OrmUtils: deep copies of data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.IDataEntityBase;

public class OrmUtils {

	public static Object clone(IDataEntityBase src, boolean onlyDbProperty, boolean clearPrimaryKey) {
		return ((DynamicObject) src).copy(clearPrimaryKey, false);
	}
}
