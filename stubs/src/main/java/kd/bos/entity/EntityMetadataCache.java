// Stand-in for the Kingdee platform's EntityMetadataCache: one registry of entity types by entity number; a type
// is made on first use and learns its properties from the values set on its objects. Tables (the head, keyed by the
// entity number, and each entry) get a stable id on first use. A type that the platform defines before any record
// exists, and whose fields a caller looks up before setting them, starts with those fields.
package kd.bos.entity;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, TableDefine> TABLES = new ConcurrentHashMap<>();
	private static final Map<Long, TableDefine> TABLES_BY_ID = new ConcurrentHashMap<>();
	/** The fields declared per entity: "field" or "entry.field", each followed by a value of its kind. */
	private static final Map<String, Object[]> DECLARED = Map.of("mrp_plancalendar", new Object[] { "number", "", "name", "",
			"issunrest", false, "ismonrest", false, "istuerest", false, "iswedrest", false, "isthurest", false,
			"isfrirest", false, "issatrest", false, "isfault", false, "enable", "", "status", "",
			"dateentry.workdate", new Date(0), "dateentry.datetype", "", "dateentry.seq", 0 });

	/** The type of an entity; for "entity.entry" (the entity a reference to entry rows names) the bill's type. */
	public static MainEntityType getDataEntityType(String entity) {
		int dot = entity.indexOf('.');
		if (dot > 0) {
			return getDataEntityType(entity.substring(0, dot));
		}
		return TYPES.computeIfAbsent(entity, EntityMetadataCache::declare);
	}

	private static MainEntityType declare(String entity) {
		MainEntityType type = new BasedataEntityType(entity);
		Object[] fields = DECLARED.getOrDefault(entity, new Object[0]);
		for (int i = 0; i < fields.length; i += 2) {
			String[] path = ((String) fields[i]).split("\\.");
			(path.length > 1 ? type.entryType(path[0]) : type).propertyFor(path[path.length - 1], fields[i + 1]);
		}
		return type;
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
