// Stand-in for the Kingdee platform's TableDefine: the table of an entity's head or entry, with its id.
package kd.bos.entity.botp.runtime;

public class TableDefine {
	private final Long tableId;
	private final String entityNumber;
	private final String entityKey;

	public TableDefine(Long tableId, String entityNumber, String entityKey) {
		this.tableId = tableId;
		this.entityNumber = entityNumber;
		this.entityKey = entityKey;
	}

	public Long getTableId() {
		return tableId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getEntityKey() {
		return entityKey;
	}
}
