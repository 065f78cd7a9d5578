package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The provider of the services of relational datastores. */
public class ServiceProviderImpl implements ServiceManagementProvider {
	private ConfigStore configStore;
	private DataspaceManager dataspaceManager;

	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
		this.configStore = configStore;
		this.dataspaceManager = dataspaceManager;
	}
}
