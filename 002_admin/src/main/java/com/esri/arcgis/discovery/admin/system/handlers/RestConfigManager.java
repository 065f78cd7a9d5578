package com.esri.arcgis.discovery.admin.system.handlers;

/** The settings and cached responses of the site's REST handlers. */
public class RestConfigManager {
	public static int controlFlag = 0;

	/** Drops the cached REST responses of the service: this build keeps none, so there is nothing to drop. */
	public static void clearRestCache(String folderName, String cacheKey, String serviceType) {
	}
}
