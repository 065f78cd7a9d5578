package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Response;

/** A server object's (or the catalog's) response. */
public class ServiceResponse {
	public Response response;
}
