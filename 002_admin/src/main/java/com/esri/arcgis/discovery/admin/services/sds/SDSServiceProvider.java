package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The provider of the spatiotemporal data store's services; one per process. */
public class SDSServiceProvider implements ServiceManagementProvider {
	private static final SDSServiceProvider INSTANCE = new SDSServiceProvider();
	private ConfigStore configStore;
	private DataspaceManager dataspaceManager;

	public static SDSServiceProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
		this.configStore = configStore;
		this.dataspaceManager = dataspaceManager;
	}
}
