package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class provides functionality for a Map where elements can be discarded after specified intervals of time.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class ExpiringMap<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private long expirationTimeMillis = Long.MAX_VALUE;
	private Timer expiryTimer;
	/** The pending expiry of each key: a key put again is timed from its latest put only. */
	private final Map<K, ExpiryTask> expiryTasks = new ConcurrentHashMap<>();

	/** Masked timer names. */
	private static final String[] TIMER_NAMES = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	};

	/**
	 * The Interface MapElementPurgeListener.
	 *
	 * @param <V> the value type.
	 */
	public interface MapElementPurgeListener<V> {
		void onPurge( V element );
	}
	
	private MapElementPurgeListener<V> purgeListener = null;

	/**
	 * Removes the XOR mask from a stored timer name.
	 *
	 * @param masked the masked string
	 * @return the plain string
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 21;
					break;
				case 1:
					mask = 19;
					break;
				case 2:
					mask = 76;
					break;
				case 3:
					mask = 97;
					break;
				default:
					mask = 118;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Removes the XOR mask from the stored expiry task text.
	 *
	 * @param masked the masked string
	 * @return the plain string
	 */
	private static String decodeTaskText(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 33;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 33;
					break;
				case 3:
					mask = 74;
					break;
				default:
					mask = 51;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Instantiates a new expiring map with the supplied expiration time.
	 *
	 * @param expirationTimeInMillis the expiration time in milliseconds
	 * @param purger the purge listener
	 */
	public ExpiringMap(long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super();
		this.expiryTimer = new Timer(TIMER_NAMES[1], true);
		setExpiration(expirationTimeInMillis, purger);
	}

	/**
	 * Instantiates a new expiring map with the supplied expiration time.
	 *
	 * @param initialCapacity the intial capacity of the map
	 * @param expirationTimeInMillis the expiration time in milliseconds
	 * @param purger the purge listener.
	 */
	public ExpiringMap(int initialCapacity, long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super(initialCapacity);
		this.expiryTimer = new Timer(TIMER_NAMES[3], true);
		setExpiration(expirationTimeInMillis, purger);
	}

	/**
	 * Instantiates a new expiring map with the supplied expiration time and load factor.
	 *
	 * @param initialCapacity the intial capacity of the map
	 * @param loadFactor the load factor of the map
	 * @param expirationTimeInMillis the expiration time in milliseconds
	 * @param purger the purge listener.
	 */
	public ExpiringMap(int initialCapacity, float loadFactor, long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super(initialCapacity, loadFactor);
		this.expiryTimer = new Timer(TIMER_NAMES[4], true);
		setExpiration(expirationTimeInMillis, purger);
	}

	/**
	 * Instantiates a new expiring map with the supplied expiration time and load factor.
	 * The concurrency level is not used.
	 *
	 * @param initialCapacity the intial capacity of the map
	 * @param loadFactor the load factor of the map
	 * @param concurrencyLevel the concurrency level.
	 * @param expirationTimeInMillis the expiration time in milliseconds
	 * @param purger the purge listener.
	 */
	public ExpiringMap(int initialCapacity, float loadFactor, int concurrencyLevel, long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super(initialCapacity, loadFactor);
		this.expiryTimer = new Timer(TIMER_NAMES[2], true);
		setExpiration(expirationTimeInMillis, purger);
	}

	/**
	 * Instantiates a new expiring map with the supplied expiration time and the elements passed in.
	 *
	 * @param map the populating map
	 * @param expirationTimeInMillis the expiration time in milliseconds
	 * @param purger the purge listener.
	 */
	public ExpiringMap(Map<? extends K, ? extends V> map, long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		super();
		this.expiryTimer = new Timer(TIMER_NAMES[5], true);
		setExpiration(expirationTimeInMillis, purger);
		this.putAll(map);
	}

	@Override
	public V put(K key, V value) {
		V previous = super.put(key, value);
		scheduleExpiry(key);
		return previous;
	}
	
	@Override
	public void putAll(Map<? extends K,? extends V> m) {
		super.putAll(m);
		for(Entry<? extends K, ? extends V> entry : m.entrySet()) {
			scheduleExpiry(entry.getKey());
		}
	}
	
	/**
     * {@inheritDoc}
     *
     * @return the supplied value
     * @throws NullPointerException if the specified key or value is null
     */
	@Override
	public V putIfAbsent(K key, V value) {
		if (super.putIfAbsent(key, value) == null) {
			scheduleExpiry(key);
		}
		return value;
	}
	
	/**
     * {@inheritDoc}
     *
     * @return <tt>true</tt> if the value was replaced
     * @throws NullPointerException if any of the arguments are null
     */
	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		boolean replaced = super.replace(key, oldValue, newValue);
		if(replaced) {
			scheduleExpiry(key);
		}
		return replaced;
	}
	
	/**
     * {@inheritDoc}
     *
     * @return the previous value associated with the specified key,
     *         or <tt>null</tt> if there was no mapping for the key
     * @throws NullPointerException if the specified key or value is null
     */
	@Override
	public V replace(K key, V value) {
		V replaced = super.replace(key, value);
		scheduleExpiry(key);
		return replaced;
	}
	
	@Override
	public synchronized void clear() {
		super.clear();
		expiryTimer.cancel();
		expiryTimer = new Timer(TIMER_NAMES[0], true);
		expiryTasks.clear();
	}

	/**
	 * Times the key out after the expiration time, in place of its earlier expiry; under the lock that
	 * {@link #clear()} swaps the timer in.
	 *
	 * @param key the key
	 */
	private synchronized void scheduleExpiry(K key) {
		ExpiryTask task = new ExpiryTask(key);
		ExpiryTask earlier = expiryTasks.put(key, task);
		if (earlier != null) {
			earlier.cancel();
		}
		expiryTimer.schedule(task, expirationTimeMillis);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		expiryTimer.cancel();
		expiryTimer = null;
	}

	/**
	 * Sets the expiration.
	 *
	 * @param expirationTimeInMillis the expiration time in milliseconds
	 * @param purger the purge listener
	 */
	private void setExpiration(long expirationTimeInMillis, MapElementPurgeListener<V> purger) {
		if (expirationTimeInMillis < 0) {
			throw new IllegalArgumentException(CommonLogCode.EXP_TIME_POS_MSG.message());
		}
		this.expirationTimeMillis = expirationTimeInMillis;
		purgeListener = purger;
	}

	/**
	 * The Class ExpiryTask.
	 */
	private class ExpiryTask extends TimerTask {
		
		private final static String text = decodeTaskText(""); //$NON-NLS-1$

		/** The key. */
		private K key = null;

		/**
		 * Instantiates a new expiry task.
		 *
		 * @param key the key
		 */
		public ExpiryTask(K key) {
			if (key == null) {
				throw new IllegalArgumentException(text);
			}
			this.key = key;
		}

		/* (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			if (!expiryTasks.remove(key, this)) {
				return;
			}
			V val = remove(key);
			if( val != null && purgeListener != null ) {
				purgeListener.onPurge(val);
			}
		}
	}

	/**
	 * Shutdown the hidden internal timer. This should be called explicitly if
	 * the ExpiringMap is replaced by a new map, in addition to any other housekeeping such as
	 * clearing the map, etc.
	 */
	public void shutdown() {
		if (expiryTimer != null) {
			expiryTimer.cancel();
		}
	}

}
