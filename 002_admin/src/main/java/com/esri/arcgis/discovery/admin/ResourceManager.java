package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** A manager of one kind of the site's resources, set going over the site's config store. */
public interface ResourceManager {
	void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException;

	void refresh(ConfigStore configStore) throws AdminException;

	void cleanup() throws AdminException;

	ConfigStore getConfigStore();
}
