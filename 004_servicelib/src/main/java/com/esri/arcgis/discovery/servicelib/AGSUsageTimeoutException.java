package com.esri.arcgis.discovery.servicelib;

/** A request ran longer than the service's maximum usage time. */
public class AGSUsageTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;
}
