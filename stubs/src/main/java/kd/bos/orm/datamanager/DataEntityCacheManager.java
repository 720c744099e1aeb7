// Stand-in for the Kingdee platform's DataEntityCacheManager: loads are not cached, so there is nothing to drop.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

	public DataEntityCacheManager(IDataEntityType type) {
	}

	public void removeByDt() {
	}
}
