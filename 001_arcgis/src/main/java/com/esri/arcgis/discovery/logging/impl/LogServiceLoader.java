/*
 * Builds a LogService, configures it when a LogConfig is given, and registers it with the platform
 * MBean server; destroyLogService stops the instance found for an etc directory and unregisters a
 * bean. Object names are the LogService class name plus a suffix from a table decoded at class
 * load: creation uses entry 1 and destruction uses entry 0, and each step is skipped when its
 * suffix is empty.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class LogServiceLoader {
	private static final String[] objectNameSuffixes;

	static {
		objectNameSuffixes = new String[]{decode(""), decode("")};
	}

	// Strings are stored XOR-encoded and decoded when the class is loaded.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 23;
					break;
				case 2:
					mask = 55;
					break;
				case 3:
					mask = 119;
					break;
				default:
					mask = 18;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	/**
	 * A second registration under the same name makes registerMBean throw, so this is meant to run
	 * once per name.
	 */
	public static void createLogService(LogConfig logConfig, String logConfigFilePath, String defaultLogHomeDir, String defaultStatsDir, String hostname, LogServiceType type) throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		LogService logService = new LogService(logConfigFilePath, defaultLogHomeDir, defaultStatsDir, hostname, type);
		if (logConfig != null) {
			logService.configure(logConfig);
		}

		if (!objectNameSuffixes[1].isEmpty()) {
			ObjectName name = new ObjectName(LogService.class.getName() + objectNameSuffixes[1]);
			mbs.registerMBean(logService, name);
		}
	}

	/**
	 * Stops the service before unregistering it; a null lookup skips stop, and unregisterMBean
	 * throws if nothing is registered under the name.
	 */
	public static void destroyLogService(String etcDir) throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		LogServiceMXBean logService = LogService.getLogServiceMXBean(etcDir);
		if (logService != null) {
			logService.stop();
		}

		if (!objectNameSuffixes[0].isEmpty()) {
			ObjectName name = new ObjectName(LogService.class.getName() + objectNameSuffixes[0]);
			mbs.unregisterMBean(name);
		}
	}
}
