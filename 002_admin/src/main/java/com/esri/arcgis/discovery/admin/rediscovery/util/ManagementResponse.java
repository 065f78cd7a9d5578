package com.esri.arcgis.discovery.admin.rediscovery.util;

/** The answer to a management request, with its data (pool statistics, or an idle server object's notice). */
public class ManagementResponse {
	public enum ResponseStatus {
		SUCCEEDED, FAILED
	}

	public ResponseStatus messageResponseStatus;
	public Object response;
}
