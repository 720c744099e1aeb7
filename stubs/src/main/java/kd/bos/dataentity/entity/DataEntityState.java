// Stand-in for the Kingdee platform's DataEntityState: change flags of a data object, kept in memory.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {
	final Map<Integer, Boolean> bizChanged = new HashMap<>();

	public void setBizChanged(int ordinal, boolean changed) {
		bizChanged.put(ordinal, changed);
	}

	/** The flag the code last gave the property with this ordinal (null when never set). */
	public Boolean getBizChanged(int ordinal) {
		return bizChanged.get(ordinal);
	}
}
