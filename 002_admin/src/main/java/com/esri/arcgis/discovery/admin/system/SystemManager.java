package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The site's system settings. */
public class SystemManager {
	private final ConfigStore configStore;

	public SystemManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** @return the deployment, or null when the site has none recorded */
	public DeploymentConfig getDeploymentConfig() {
		return configStore.getDeploymentConfig();
	}

	public void setDeploymentConfig(DeploymentConfig config) {
		configStore.putDeploymentConfig(config);
	}

	public ServerDirectory[] getAllDirectories(ServerDirectoryType type) {
		return configStore.getAllServerDirs(type);
	}
}
