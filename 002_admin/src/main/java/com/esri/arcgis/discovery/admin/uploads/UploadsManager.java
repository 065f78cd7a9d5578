package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The items uploaded to the site. */
public class UploadsManager {
	private final ConfigStore configStore;

	public UploadsManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** @return the item, or null when there is none of that id */
	public Item getItem(String itemID) {
		return configStore.getUploadedItem(itemID);
	}
}
