package com.esri.arcgis.discovery.security.manager;

import java.util.LinkedHashMap;
import java.util.Map;

/*
* Cache Wrapper implementation using a java.util.LinkedHashMap as the cache store and wrapper. 
* Object are also timestamped and returned only if the timestamp expiry (specified by cacheExpirationTime) has not expired.
*/
public class TimeBasedLRUCache {
	protected int MAX_ENTRIES = 100;

	// The time in milliseconds to wait before cache expires, set to 10 minutes,
	// will use this as the default when cacheExpirationTime is not set
	protected static final int DEFAULT_CACHE_EXPIRATION_TIME = 10 * 60 * 1000;
	private long cacheExpirationTime = DEFAULT_CACHE_EXPIRATION_TIME;

	protected BoundedLinkedHashMap<String, TimeStampCache> cache = null;

	public TimeBasedLRUCache() {
		cache = new BoundedLinkedHashMap<String, TimeStampCache>(MAX_ENTRIES);
	}

	public TimeBasedLRUCache(int size) {
		this.MAX_ENTRIES = size;
		cache = new BoundedLinkedHashMap<String, TimeStampCache>(MAX_ENTRIES);
	}

	public long getCacheExpirationTime() {
		return cacheExpirationTime;
	}

	public void setCacheExpirationTime(long CacheExpirationTime) {
		this.cacheExpirationTime = CacheExpirationTime;
	}

	public synchronized void add(String key, Object value) {
		TimeStampCache timeStampCache = new TimeStampCache(value,
				System.currentTimeMillis());
		cache.put(key, timeStampCache);
	}

	public synchronized void remove(String key) {
		cache.remove(key);
	}

	public synchronized void clear() {
		cache.clear();
	}

	public synchronized Object get(String key) {
		TimeStampCache timeStampCache = cache.get(key);
		if (timeStampCache != null) {
			if (timeStampCache.getTimestamp() + cacheExpirationTime < System
					.currentTimeMillis()) {
				cache.remove(key);
				return null;
			}
			return timeStampCache.getObject();
		}
		return null;

	}

	protected class TimeStampCache {
		public TimeStampCache(Object object, long timestamp) {
			this.object = object;
			this.timestamp = timestamp;
		}

		Object object = null;
		long timestamp = 0;

		public Object getObject() {
			return object;
		}

		public void setObject(Object object) {
			this.object = object;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

	}

	private class BoundedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
		private int maxEntries;
		static final long serialVersionUID = 1L;

		public BoundedLinkedHashMap(int maxEntries) {
			super(maxEntries * 10 / 7 + 1, 0.7f, true);
			this.maxEntries = maxEntries;
		}

		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() > maxEntries;
		}
	}
}
