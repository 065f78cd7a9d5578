package com.esri.arcgis.discovery.admin.system;

/** Where an async job is. */
public enum AsyncJobStatus {
	EXECUTING, CANCELLING, CANCELLED, COMPLETED
}
