// Stand-in for the Kingdee platform's CacheFactory: distributed cache regions held in memory, with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return regions.computeIfAbsent(region, r -> new Region());
	}

	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return getDistributeSessionlessCache("");
	}

	private static final class Region implements DistributeSessionlessCache {
		private final Map<String, Object> values = new ConcurrentHashMap<>();
		private final Map<String, Long> expiry = new ConcurrentHashMap<>();

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(String key) {
			Long until = expiry.get(key);
			if (until != null && until < System.currentTimeMillis()) {
				values.remove(key);
				expiry.remove(key);
			}
			return (T) values.get(key);
		}

		@Override
		public void put(String key, String value) {
			values.put(key, value);
			expiry.remove(key);
		}

		@Override
		public void put(String key, String value, int timeoutSeconds) {
			values.put(key, value);
			expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
		}

		@Override
		public void put(String key, Map<String, String> map) {
			values.put(key, map);
			expiry.remove(key);
		}
	}
}
