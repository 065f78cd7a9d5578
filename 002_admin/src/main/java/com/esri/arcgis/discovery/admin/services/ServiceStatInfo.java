package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/** The instance statistics of one service. */
public class ServiceStatInfo extends JSONObject {
	public ServiceStatInfo(String folderName, String serviceName, String serviceType) {
		put("folderName", folderName);
		put("serviceName", serviceName);
		put("type", serviceType);
	}

	public ServiceStatInfo(String json) {
		super(json);
	}
}
