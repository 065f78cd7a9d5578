/*
 * Runs one service instance through a high-isolation server context. Init only builds the fully
 * qualified service name. Start creates the context and the server object inside it, and each
 * request goes straight to that object. Uninit shuts the object down and stop ends the context, so
 * the calls must come in that order: init, start, requests, uninit, stop.
 */
package com.esri.arcgis.discovery.admin.rediscovery.service;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * A service instance in a service host process of its own: the host's server context holds the engine's
 * server object ({@value #SERVER_OBJECT_CLASS}), which answers the requests.
 */
public class ArcSOCGISService implements GISService {
	public static final String SERVER_OBJECT_CLASS = "stubs.soc.ServerObject";

	private String fqServiceName;
	private ServerContext context;
	private UtilityObject serverObject;

	public void init(String folderName, String serviceName, String serviceType, Service service) {
		fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
	}

	public void start() throws Exception {
		// Init must have run first, because the context is created under the fully qualified name
		// that init builds.
		context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER,
				fqServiceName, null);
		serverObject = context.createUtilityObject(SERVER_OBJECT_CLASS, null);
	}

	public Response handleRequest(Request request) throws Exception {
		return serverObject.handleRequest(request);
	}

	public void uninit() throws Exception {
		// Shuts the server object down while its context still exists, which is why uninit has to
		// come before stop.
		serverObject.shutdown();
	}

	/** Ends the service host process. */
	public void stop() throws Exception {
		context.terminate();
	}
}
