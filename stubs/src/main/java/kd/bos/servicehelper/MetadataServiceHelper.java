// Stand-in for the Kingdee platform's MetadataServiceHelper: entity types from the one type registry.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entity) {
		return EntityMetadataCache.getDataEntityType(entity);
	}
}
