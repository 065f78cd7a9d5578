package com.esri.arcgis.discovery.admin.rediscovery.service;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.services.Service;

/** What a server object actor runs: one instance of a service. */
public interface GISService {
	void init(String folderName, String serviceName, String serviceType, Service service) throws Exception;

	void start() throws Exception;

	Response handleRequest(Request request) throws Exception;

	void uninit() throws Exception;

	void stop() throws Exception;
}
