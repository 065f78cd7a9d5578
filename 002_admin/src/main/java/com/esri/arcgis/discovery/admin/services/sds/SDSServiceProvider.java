package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The provider of the spatiotemporal data store's services; one per process. */
public class SDSServiceProvider implements ServiceManagementProvider {
	private static final SDSServiceProvider INSTANCE = new SDSServiceProvider();

	public static SDSServiceProvider getInstance() {
		return INSTANCE;
	}

	/** Keeps nothing: the services are read from the store when they are managed. */
	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
	}
}
