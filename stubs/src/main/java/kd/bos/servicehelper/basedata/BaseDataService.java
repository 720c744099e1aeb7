// Stand-in for the Kingdee platform's BaseDataService: the stand-in keeps no base-data filter cache to clear.
package kd.bos.servicehelper.basedata;

public class BaseDataService {

	public BaseDataService() {
	}

	public void clearBaseDataFilterCache(String entity, Long orgId) {
	}
}
