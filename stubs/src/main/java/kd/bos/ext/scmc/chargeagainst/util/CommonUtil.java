// Stand-in for the Kingdee platform's charge-against CommonUtil. The amount and quantity fields of an entry are, as
// the stand-in's learned types know them, its number fields whose key names a quantity or an amount ("qty",
// "amount"); the bill number is read by the bill type's number key.
package kd.bos.ext.scmc.chargeagainst.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

public class CommonUtil {

	public static List<String> getAmoutAndQtyFieldList(DynamicObject bill, String entryKey) {
		List<String> fields = new ArrayList<>();
		DynamicObjectType type = ((MainEntityType) bill.getDataEntityType()).getAllEntities().get(entryKey);
		if (type == null) {
			return fields;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			String key = p.getName().toLowerCase();
			Class<?> c = p instanceof FieldProp ? ((FieldProp) p).getValueClass() : null;
			if (c != null && Number.class.isAssignableFrom(c)
					&& (key.contains("qty") || key.contains("amount"))) {
				fields.add(p.getName());
			}
		}
		return fields;
	}

	/** The option of the operations on a charge-against bill (a new, plain option). */
	public static OperateOption getCaOption() {
		return OperateOption.create();
	}

	public static String getBillNo(DynamicObject bill) {
		return bill.getString(((BillEntityType) bill.getDataEntityType()).getBillNo());
	}
}
