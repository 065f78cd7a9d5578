package com.esri.arcgis.discovery.admin.services;

/** The instance statistics of one service. */
public class ServiceStatInfo {
	private final String folderName;
	private final String serviceName;
	private final String serviceType;

	public ServiceStatInfo(String folderName, String serviceName, String serviceType) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}
}
