package com.esri.arcgis.discovery.admin.services;

/** The full name of a service: folder, name and type. */
public class FQServiceName {
	private final String folderName;
	private final String serviceName;
	private final String serviceType;

	public FQServiceName(String folderName, String serviceName, String serviceType) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}
}
