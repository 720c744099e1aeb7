// Stand-in for the Kingdee platform's ConvertServiceHelper: not written yet (compile only).
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {
	public static ConvertOperationResult push(PushArgs args) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
