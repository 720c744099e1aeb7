// Stand-in for the Kingdee platform's FormMetadataCache: not written yet (compile only).
package kd.bos.form;

public class FormMetadataCache {
	public static FormConfig getFormConfig(String formId) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
