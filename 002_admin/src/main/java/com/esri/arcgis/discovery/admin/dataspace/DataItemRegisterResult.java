package com.esri.arcgis.discovery.admin.dataspace;

/** How registering a data item went. */
public enum DataItemRegisterResult {
	SUCCESS, EXISTS, PARENT_NOT_REGISTERED
}
