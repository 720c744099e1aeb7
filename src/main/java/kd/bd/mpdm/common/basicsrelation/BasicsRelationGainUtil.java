/*
 * Queries the relation records of one production domain and flattens their entry rows into a map
 * from key to entity key. The single-key lookup builds that whole map on each call, so every
 * lookup runs one query.
 */
package kd.bd.mpdm.common.basicsrelation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BasicsRelationGainUtil {

	public static String getEntityKeyByDomain(String productionDomain,String key) {
		Map<String, String> entityKeyMap = getEntityKeysByDomain(productionDomain);
		if (entityKeyMap.containsKey(key)) {
			return entityKeyMap.get(key);
		}
		// An absent key gives an empty string, not null; for example, key "mftstock" with no
		// matching row in domain "A" returns "".
		return "";
	}

	public static Map<String, String> getEntityKeysByDomain(String productionDomain){
		Map<String, String> entityKeyMap=new HashMap<>(16);
		QFilter filter=new QFilter(BasicsRelationConsts.PRODUCTIONDOMAIN, QCP.equals, productionDomain);
		// These field paths are written as literals, not as BasicsRelationConsts constants, so
		// renaming an entry constant leaves this query unchanged.
		String selectFields="entryentity.key,entryentity.entitykey";
		DynamicObjectCollection basicsRelations = QueryServiceHelper.query(BasicsRelationConsts.ENTITY, selectFields,
				new QFilter[] {filter});
		for (DynamicObject basicsRelation : basicsRelations) {
			String key=basicsRelation.getString("entryentity.key");
			String entityKey=basicsRelation.getString("entryentity.entitykey");
			// If two rows carry the same key, the later row overwrites the earlier one, so the
			// result follows the query's row order.
			entityKeyMap.put(key, entityKey);
		}
		return entityKeyMap;
	}
}
