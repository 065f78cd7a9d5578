package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.Map;

/**
 * A store whose provider runs out of process: on the first request the provider class is created as a
 * utility object in a service host of its own, which then answers every request.
 */
public abstract class DotNetStoreBase {
	private ServerContext context;
	private UtilityObject provider;

	public abstract String getProviderClassName();

	public abstract Map<String, String> getProperties();

	protected synchronized Object handleRequest(UserStoreRequest request) throws Exception {
		if (provider == null) {
			context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER,
					getProviderClassName(), null);
			provider = context.createUtilityObject(getProviderClassName(), getProperties());
		}
		return provider.handleRequest(request);
	}

	/** Shuts the provider and its service host down. */
	public synchronized void cleanup() throws Exception {
		ServerContext host = context;
		context = null;
		provider = null;
		if (host != null) {
			host.terminate();
		}
	}
}
