/*
 * Provides formula functions that read the first operation row of a bill, and the first activity
 * row within that operation, by field name. The act function chains two firstRow calls, and a null
 * at either level ends as null.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 制造基础资料的公式自定义函数：公式中的执行单只含当前工序及其当前活动，按名称取其字段值
 */
public class MPDMCustFormulaFuntions {

	/**
	 * 当前工序（oprentryentity 首行）的字段值，没有工序时返回 null
	 */
	public Object opr(DynamicObject bill, String field) {
		DynamicObject opr = firstRow(bill, "oprentryentity");
		return opr == null ? null : opr.get(field);
	}

	/**
	 * 当前工序活动（actsubentryentity 首行）的字段值，没有活动时返回 null
	 */
	public Object act(DynamicObject bill, String field) {
		DynamicObject act = firstRow(firstRow(bill, "oprentryentity"), "actsubentryentity");
		return act == null ? null : act.get(field);
	}

	/**
	 * The null guard lets act pass in the result of an earlier lookup without checking it first.
	 * An empty entry gives null, but the entry must exist on the record.
	 */
	private static DynamicObject firstRow(DynamicObject obj, String entry) {
		if (obj == null) {
			return null;
		}
		DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
