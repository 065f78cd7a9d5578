package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** Manages the services of one provider, over the site's config store and dataspace. */
public interface ServiceManagementProvider {
	void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) throws AdminException;
}
