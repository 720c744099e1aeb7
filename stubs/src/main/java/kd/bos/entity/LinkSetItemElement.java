// Stand-in for the Kingdee platform's LinkSetItemElement: one link entity ("<entry>_lk") and its table.
package kd.bos.entity;

public class LinkSetItemElement {
	private final String linkEntityKey;
	private final String tableName;

	public LinkSetItemElement(String linkEntityKey, String tableName) {
		this.linkEntityKey = linkEntityKey;
		this.tableName = tableName;
	}

	public String getLinkEntityKey() {
		return linkEntityKey;
	}

	public String getTableName() {
		return tableName;
	}
}
