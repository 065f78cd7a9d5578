package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.util.PathFinder;

/** Where this machine's server is installed. */
public class DCUtil {
	public static String getArcGISServerHomeDir() {
		return PathFinder.getArcGISHomeDir();
	}
}
