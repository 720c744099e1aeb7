// Stand-in for the Kingdee platform's ConvertMetaServiceHelper: table defines, the same as EntityMetadataCache's.
package kd.bos.servicehelper.botp;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

	public static TableDefine loadTableDefine(String entity, String entryKey) {
		return EntityMetadataCache.loadTableDefine(entity, entryKey);
	}

	public static LinkSetElement loadLinkSet(String entity) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
