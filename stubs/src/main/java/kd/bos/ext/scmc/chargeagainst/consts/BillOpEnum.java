// Stand-in for the Kingdee platform's BillOpEnum: not written yet (compile only).
package kd.bos.ext.scmc.chargeagainst.consts;

public enum BillOpEnum {
	SAVE, SUBMIT, AUDIT, UNSUBMIT, UNAUDIT, DELETE;

	public String getOpKey() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public String getOpName() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
