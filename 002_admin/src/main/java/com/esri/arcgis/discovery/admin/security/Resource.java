package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.services.FQServiceName;

/** A service that a request asks for. */
public class Resource extends FQServiceName {
	public Resource(String folderName, String serviceName, String serviceType) {
		super(folderName, serviceName, serviceType);
	}
}
