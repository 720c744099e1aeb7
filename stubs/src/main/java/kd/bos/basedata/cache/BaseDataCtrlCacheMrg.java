// Stand-in for the Kingdee platform's BaseDataCtrlCacheMrg: the stand-in keeps no base-data control cache.
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {

	public static String getType4BaseDataFilter() {
		return "BaseDataFilter";
	}

	public static void clearCache(String type, String key) {
	}
}
