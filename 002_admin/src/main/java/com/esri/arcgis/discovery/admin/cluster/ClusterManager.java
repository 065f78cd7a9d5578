package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The site's clusters. */
public class ClusterManager {
	private final ConfigStore configStore;

	public ClusterManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** @return the cluster, or null when the site has none of that name */
	public Cluster getCluster(String clusterName) {
		return configStore.getCluster(clusterName);
	}

	public Cluster[] getAllClusters() {
		return configStore.getAllClusters();
	}
}
