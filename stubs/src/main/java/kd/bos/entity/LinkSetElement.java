// Stand-in for the Kingdee platform's LinkSetElement: not written yet (compile only).
package kd.bos.entity;

import java.util.List;

public class LinkSetElement {
	public List<LinkSetItemElement> getItems() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public String getTrackerTable() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
