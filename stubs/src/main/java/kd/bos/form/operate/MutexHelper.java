// Stand-in for the Kingdee platform's MutexHelper: not written yet (compile only).
package kd.bos.form.operate;

public class MutexHelper {
	public static boolean require(String entity, Object id, String opKey, boolean strict, StringBuilder msg) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public static void release(String entity, String opKey, String id) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
