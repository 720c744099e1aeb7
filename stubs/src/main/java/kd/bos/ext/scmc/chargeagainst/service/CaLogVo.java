// Stand-in for the Kingdee platform's CaLogVo: not written yet (compile only).
package kd.bos.ext.scmc.chargeagainst.service;

import java.util.List;
import kd.bos.ext.scmc.chargeagainst.consts.BillOpEnum;

public class CaLogVo {
	public void setCastatus(String s) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setCaBillFailcause(String s) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setGenerateBillEntry(String billType, List<Object> pkIds, BillOpEnum op) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
