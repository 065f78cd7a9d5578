package com.esri.arcgis.discovery.util;

public class OSUtil {
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
