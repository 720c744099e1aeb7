// Stand-in for the Kingdee platform's CaLogVo: the state of one charge-against log ("scmc_calog"), written into the
// log record it belongs to: status, failure cause, and one "genentry" row {billtype, billid, opkey} per bill that an
// operation handled.
package kd.bos.ext.scmc.chargeagainst.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.chargeagainst.consts.BillOpEnum;

public class CaLogVo {
	private final DynamicObject log;

	public CaLogVo(DynamicObject log) {
		this.log = log;
	}

	public void setCastatus(String s) {
		log.set("castatus", s);
	}

	public void setCaBillFailcause(String s) {
		log.set("cabillfailcause", s);
	}

	public void setGenerateBillEntry(String billType, List<Object> pkIds, BillOpEnum op) {
		for (Object pk : pkIds) {
			DynamicObject row = log.getDynamicObjectCollection("genentry").addNew();
			row.set("billtype", billType);
			row.set("billid", pk);
			row.set("opkey", op.getOpKey());
		}
	}
}
