package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;

/** A request for the service of the given fully qualified name. */
public class ServiceRequest {
	public String fqsn;
	public Request request;
}
