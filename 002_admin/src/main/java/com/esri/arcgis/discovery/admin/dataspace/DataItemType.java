package com.esri.arcgis.discovery.admin.dataspace;

/** The kind of a data item. */
public enum DataItemType {
	IGNORE
}
