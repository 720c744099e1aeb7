// Stand-in for the Kingdee platform's LinkSetElement: the link set of an entity (its link tables and tracker table).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {
	private final List<LinkSetItemElement> items = new ArrayList<>();
	private String trackerTable = "";

	public List<LinkSetItemElement> getItems() {
		return items;
	}

	public String getTrackerTable() {
		return trackerTable;
	}

	public void setTrackerTable(String trackerTable) {
		this.trackerTable = trackerTable;
	}
}
