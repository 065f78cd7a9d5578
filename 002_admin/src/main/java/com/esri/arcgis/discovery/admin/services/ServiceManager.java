package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The site's folders and services. */
public class ServiceManager {
	private final ConfigStore configStore;

	public ServiceManager(ConfigStore configStore) {
		this.configStore = configStore;
	}
}
