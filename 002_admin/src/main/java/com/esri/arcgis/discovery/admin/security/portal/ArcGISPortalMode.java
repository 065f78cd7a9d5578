package com.esri.arcgis.discovery.admin.security.portal;

/** The mode a portal runs in; the portals this site knows report none. */
public enum ArcGISPortalMode {
}
