// Stand-in for the Kingdee platform's EntityMetadataCache: one registry of entity types by entity number; a type
// is made on first use and learns its properties from the values set on its objects. Tables (the head, keyed by the
// entity number, and each entry) get a stable id on first use.
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, TableDefine> TABLES = new ConcurrentHashMap<>();
	private static final Map<Long, TableDefine> TABLES_BY_ID = new ConcurrentHashMap<>();

	/** The type of an entity; for "entity.entry" (the entity a reference to entry rows names) the bill's type. */
	public static MainEntityType getDataEntityType(String entity) {
		int dot = entity.indexOf('.');
		if (dot > 0) {
			return getDataEntityType(entity.substring(0, dot));
		}
		return TYPES.computeIfAbsent(entity, BasedataEntityType::new);
	}

	public static DynamicObjectType getSubDataEntityType(String entity, Collection<String> fields) {
		return getDataEntityType(entity);
	}

	/** The table of the entity's head (entryKey = the entity number) or of one of its entries. */
	public static synchronized TableDefine loadTableDefine(String entity, String entryKey) {
		String key = entryKey == null || entryKey.isEmpty() ? entity : entryKey;
		return TABLES.computeIfAbsent(entity + "#" + key, k -> {
			TableDefine t = new TableDefine(Long.valueOf(1000 + TABLES.size()), entity, key);
			TABLES_BY_ID.put(t.getTableId(), t);
			return t;
		});
	}

	public static TableDefine loadTableDefine(Long tableId) {
		return TABLES_BY_ID.get(tableId);
	}

	public static TableDefine loadMainTableDefine(String entity) {
		return loadTableDefine(entity, entity);
	}
}
