package com.esri.arcgis.discovery.admin.services.ge;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The provider of the geoenrichment services. */
public class GeoEnrichmentServiceManager implements ServiceManagementProvider {

	/** Keeps nothing: the services are read from the store when they are managed. */
	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
	}
}
