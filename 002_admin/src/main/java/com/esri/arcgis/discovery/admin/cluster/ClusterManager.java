package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The site's clusters. */
public class ClusterManager {
	private final ConfigStore configStore;

	public ClusterManager(ConfigStore configStore) {
		this.configStore = configStore;
	}
}
