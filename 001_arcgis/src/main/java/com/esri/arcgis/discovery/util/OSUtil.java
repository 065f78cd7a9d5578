package com.esri.arcgis.discovery.util;

public class OSUtil {
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/** @return true where the engine runs under Wine: on every system but Windows */
	public static boolean isWine() {
		return !isWindows();
	}
}
