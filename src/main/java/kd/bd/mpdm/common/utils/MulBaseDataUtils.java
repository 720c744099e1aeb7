/*
 * Reads the referenced ids out of the rows of a multi-select base data field.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料取值
 */
public class MulBaseDataUtils {

	/**
	 * 多选基础资料各行引用（fbasedataid）的主键
	 */
	public static List<Long> getPkValuesByMulData(DynamicObjectCollection coll) {
		List<Long> pks = new ArrayList<>();
		if (coll == null) {
			return pks;
		}
		for (DynamicObject row : coll) {
			DynamicObject basedata = row.getDynamicObject("fbasedataid");
			// When the row has no loaded reference, the id is read from the fbasedataid_id field
			// instead.
			long pk = basedata != null ? basedata.getLong("id") : row.getLong("fbasedataid_id");
			// An id of 0 marks an empty row and is skipped; repeated ids are kept, in row order.
			if (pk != 0L) {
				pks.add(pk);
			}
		}
		return pks;
	}
}
