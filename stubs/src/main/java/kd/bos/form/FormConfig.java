// Stand-in for the Kingdee platform's FormConfig: not written yet (compile only).
package kd.bos.form;

public class FormConfig {
	public String getEntityTypeId() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
