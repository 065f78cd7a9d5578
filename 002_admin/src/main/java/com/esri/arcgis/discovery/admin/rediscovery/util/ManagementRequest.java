package com.esri.arcgis.discovery.admin.rediscovery.util;

/** What a management message asks of a service or of the services manager. */
public class ManagementRequest {
	public enum Resource {
		SERVICE, SERVICES_MANAGER
	}

	public enum Event {
		START, STOP, STATS, INITIALIZE, INITIALIZE_TEST
	}

	public String folderName;
	public String serviceName;
	public String serviceType;
	public Resource resource;
	public Event event;
}
