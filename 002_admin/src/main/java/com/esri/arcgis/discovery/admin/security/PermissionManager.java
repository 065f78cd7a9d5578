package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The permissions that the site's roles hold on its services. */
public class PermissionManager {
	private final ConfigStore configStore;

	public PermissionManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** Drops every permission on the service. */
	public void cleanPermission(Resource resource) {
		configStore.removePermissions(resource.getFolderName(), resource.getServiceName(), resource.getServiceType());
	}
}
