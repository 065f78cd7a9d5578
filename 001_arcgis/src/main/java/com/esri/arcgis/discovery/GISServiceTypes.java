package com.esri.arcgis.discovery;

/** Types of GIS services, named as the site records them. */
public enum GISServiceTypes {
	FeatureServer, GeometryServer, RelationalCatalogServer
}
