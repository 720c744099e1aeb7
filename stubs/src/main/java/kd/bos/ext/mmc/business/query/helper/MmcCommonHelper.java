// Stand-in for the Kingdee platform's MmcCommonHelper: not written yet (compile only).
package kd.bos.ext.mmc.business.query.helper;

public class MmcCommonHelper {
	public static boolean IsBomExpandTime() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
