package com.esri.arcgis.discovery.admin.store;

/** Where a config store is kept. */
public enum ConfigStoreType {
	FILESYSTEM, AMAZON, AZURE
}
