// Stand-in for the Kingdee platform's BaseDataServiceHelper, answered from data in the store: base-data control
// settings in "bos_basedatactrl" {entitynumber, defaultctrlstrategy, ctrlview}, unit conversions in
// "bd_measureunitconv" {material, srcunit, desunit, numerator, denominator}. An entity without control settings
// (or with strategy "5", shared by all) needs no org filter; any other strategy keeps base data to its creating org.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		DynamicObject ctrl = getDefaultCtrlStrtgy(entity);
		if (ctrl == null || "5".equals(ctrl.getString("defaultctrlstrategy"))) {
			return null;
		}
		return new QFilter("createorg", "=", orgId);
	}

	public static DynamicObject getDefaultCtrlStrtgy(String entity) {
		for (DynamicObject ctrl : ORMImpl.loadAll("bos_basedatactrl")) {
			if (entity.equals(ctrl.getString("entitynumber"))) {
				return ctrl;
			}
		}
		return null;
	}

	public static DynamicObject getCtrlview(String entity) {
		DynamicObject ctrl = getDefaultCtrlStrtgy(entity);
		return ctrl == null ? null : ctrl.getDynamicObject("ctrlview");
	}

	/** The conversion from srcUnit to destUnit: one for the material, else one for any material; null when none. */
	public static DynamicObject getMUConv(Long material, Long srcUnit, Long destUnit) {
		DynamicObject general = null;
		for (DynamicObject conv : ORMImpl.loadAll("bd_measureunitconv")) {
			if (conv.getLong("srcunit_id") == DynamicObject.toLong(srcUnit) && conv.getLong("desunit_id") == DynamicObject.toLong(destUnit)) {
				long m = conv.getLong("material_id");
				if (m == DynamicObject.toLong(material)) {
					return conv;
				}
				if (m == 0L) {
					general = conv;
				}
			}
		}
		return general;
	}
}
