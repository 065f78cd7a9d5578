package com.esri.arcgis.discovery.admin.system.platformservices;

/** What a platform service is for. */
public enum PlatformServiceType {
	COMPUTE_PLATFORM
}
