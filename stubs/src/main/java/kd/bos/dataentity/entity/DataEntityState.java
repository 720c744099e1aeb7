// Stand-in for the Kingdee platform's DataEntityState: change flags of a data object, kept in memory.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {
	final Map<Integer, Boolean> bizChanged = new HashMap<>();

	public void setBizChanged(int ordinal, boolean changed) {
		bizChanged.put(ordinal, changed);
	}

	public boolean isBizChanged(int ordinal) {
		return Boolean.TRUE.equals(bizChanged.get(ordinal));
	}
}
