package com.esri.arcgis.discovery.admin.dataspace;

/** How unregistering a data item went. */
public enum DataItemUnregisterResult {
	SUCCESS, DOES_NOT_EXIST, HAS_REFERENCES
}
