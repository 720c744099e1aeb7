// Stand-in for the Kingdee platform's DistributeSessionlessCache: a cache region held in memory.
package kd.bos.cache;

import java.util.Map;

public interface DistributeSessionlessCache {
	<T> T get(String key);

	void put(String key, String value);

	void put(String key, String value, int timeoutSeconds);

	void put(String key, Map<String, String> map);
}
