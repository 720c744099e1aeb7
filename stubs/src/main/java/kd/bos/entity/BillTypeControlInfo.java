// Stand-in for the Kingdee platform's BillTypeControlInfo: not written yet (compile only).
package kd.bos.entity;

public class BillTypeControlInfo {
	public boolean isMustInput() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public String getFieldName() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
