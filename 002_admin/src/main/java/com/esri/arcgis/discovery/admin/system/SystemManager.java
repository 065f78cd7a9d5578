package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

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

	/** Gives the site one server directory of each type: the folder [home]/directories/[type]. */
	public void createServerDirectories() {
		for (ServerDirectoryType type : ServerDirectoryType.values()) {
			File dir = new File(PathFinder.getHomeDir(), "directories" + File.separator + type.name().toLowerCase());
			dir.mkdirs();
			configStore.putServerDirectory(type.name().toLowerCase(),
					new ServerDirectory(new JSONObject().put("directoryType", type.name()).put("physicalPath", dir.getPath()).toString()));
		}
	}

	/** @return the system properties, or null when the site has none recorded */
	public SystemProperties getProperties() {
		return configStore.getSystemProperties();
	}

	/** @return the folders and files of a server directory, without the server's own marker files */
	File[] listServerDirectory(File dir) {
		File[] entries = dir.listFiles(new SystemFileFilter(this));
		return entries == null ? new File[0] : entries;
	}
}
