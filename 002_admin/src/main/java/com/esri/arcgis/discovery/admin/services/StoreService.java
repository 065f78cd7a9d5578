package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The provider of the services that the site's config store holds as they are. */
public class StoreService implements ServiceManagementProvider {

	/** Keeps nothing: the services are read from the store when they are managed. */
	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
	}
}
