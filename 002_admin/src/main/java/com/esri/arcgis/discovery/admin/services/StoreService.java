package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The provider of the services that the site's config store holds as they are. */
public class StoreService implements ServiceManagementProvider {
	private ConfigStore configStore;
	private DataspaceManager dataspaceManager;

	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
		this.configStore = configStore;
		this.dataspaceManager = dataspaceManager;
	}
}
