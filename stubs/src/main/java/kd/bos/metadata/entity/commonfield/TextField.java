// Stand-in for the Kingdee platform's TextField: not written yet (compile only).
package kd.bos.metadata.entity.commonfield;

public class TextField {
	public TextField() {
	}

	public void setEditStyle(int s) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setId(String id) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setKey(String k) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setMinLength(int n) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setMaxLength(int n) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
