package com.esri.arcgis.discovery.admin.system.handlers;

/** The REST handlers' settings. */
public class RestConfigManager {
	public static int controlFlag = 0;
}
