/*
 * Caches Logger instances by name in a shared concurrent map and builds each one on its first
 * request from the directory arguments. Each named getter picks a fixed entry from a name table
 * filled once by the static initializer, then passes it to getLogger. getLogger normalizes the
 * name and either returns the cached logger or creates, stores and returns a new one. Once a name
 * is cached, later calls return that logger and ignore their directory arguments.
 */
package com.esri.arcgis.discovery.logging;

import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory {
	public static final String ADMIN_LOGGER="Admin";
	public static final String REST_LOGGER="Rest";
	public static final String SOAP_LOGGER="Soap";
	public static final String SERVER_LOGGER="Server";
	public static final String DATA_STORE_LOGGER="Data Store";
	public static final String FEATURE_SERVER="FeatureServer";
	public static final String PORTAL_LOGGER="Portal";
	public static final String PORTAL_ADMIN_LOGGER="Portal Admin";
	public static final String PORTAL_SHARING_LOGGER="Sharing";
	public static final String PORTAL_INDEXER_LOGGER="Indexer";
	public static final String ENTERPRISE_ADMIN_LOGGER="EnterpriseAdmin";
	/**
	 * Keyed by the normalized name; nothing in this class ever removes an entry, so each logger
	 * lives as long as the class.
	 */
	private static final ConcurrentHashMap<String, Logger> loggers;
	/**
	 * Entries 0–4, 6, 9, 10 and 11 are used by the getters, entry 5 is the exception message, and
	 * entries 7 and 8 drive name normalization.
	 */
	private static final String[] loggerNames;

	static {
		loggerNames = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
		loggers = new ConcurrentHashMap<String, Logger>();
	}

	// Strings are stored XOR-encoded and decoded when the class is loaded.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 116;
					break;
				case 1:
					mask = 108;
					break;
				case 2:
					mask = 11;
					break;
				case 3:
					mask = 27;
					break;
				default:
					mask = 117;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	public static Logger getPortalLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(loggerNames[2], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	public static Logger getPortalAdminLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(loggerNames[1], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	public static Logger getPortalSharingLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(loggerNames[4], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	public static Logger getPortalIndexerLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(loggerNames[3], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	public static Logger getAdminLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(loggerNames[9], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	public static Logger getRestLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(loggerNames[10], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	public static Logger getSoapLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(loggerNames[0], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	public static Logger getServerLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(loggerNames[6], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	public static Logger getEnterpriseAdminLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(loggerNames[11], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	/**
	 * Synchronized so that the lookup and the creation happen as one step; without it, two threads
	 * could each build a Logger for the same name. The name must be non-null because normalization
	 * calls endsWith on it, while defaultStatsDir may be null.
	 */
	public static synchronized Logger getLogger(String name, String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		name = normalizeLoggerName(name);

		Logger logger;
		if (loggers.containsKey(name) && (logger = loggers.get(name)) != null) {
			return logger;
		} else if (defaultLogHomeDir != null && etcDir != null) {
			logger = new Logger(name, defaultLogHomeDir, etcDir, defaultStatsDir);
			loggers.put(name, logger);
			return logger;
		} else {
			// Reached only when no logger is cached under the name and either defaultLogHomeDir or
			// etcDir is null.
			throw new RuntimeException(loggerNames[5]);
		}
	}

	/**
	 * Any name ending with entry 8 is replaced by entry 7, so all such names share one cached
	 * logger.
	 */
	private static String normalizeLoggerName(String name) {
		return name.endsWith(loggerNames[8]) ? loggerNames[7] : name;
	}
}
