package com.esri.arcgis.discovery.admin.services.startup;

/** How starting a service went. */
public enum ServiceStartupState {
	UNKNOWN, STARTED, STARTED_WITH_ERRORS, FAILED, TIMEOUT, CANCELED
}
