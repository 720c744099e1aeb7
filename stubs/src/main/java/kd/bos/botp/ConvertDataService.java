// Stand-in for the Kingdee platform's ConvertDataService: table defines, the same as EntityMetadataCache's.
package kd.bos.botp;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertDataService {

	public ConvertDataService() {
	}

	public TableDefine loadTableDefine(String entity, String entryKey) {
		return EntityMetadataCache.loadTableDefine(entity, entryKey);
	}

	public TableDefine loadTableDefine(Long tableId) {
		return EntityMetadataCache.loadTableDefine(tableId);
	}
}
