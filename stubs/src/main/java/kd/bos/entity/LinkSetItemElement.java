// Stand-in for the Kingdee platform's LinkSetItemElement: not written yet (compile only).
package kd.bos.entity;

public class LinkSetItemElement {
	public String getLinkEntityKey() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public String getTableName() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
