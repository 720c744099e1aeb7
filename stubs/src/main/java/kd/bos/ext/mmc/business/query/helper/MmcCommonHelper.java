// Stand-in for the MMC extension's MmcCommonHelper: whether BOMs expand by full timestamp, read from the app
// parameter "isbomexpandtime" of app "mmc" (a "bos_appparameter" record without org); false (dates only) when unset.
package kd.bos.ext.mmc.business.query.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MmcCommonHelper {

	public static boolean IsBomExpandTime() {
		return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("mmc", 0L)).get("isbomexpandtime"));
	}
}
