package com.esri.arcgis.discovery.admin.security;

/** Which tier signs users in. */
public enum AuthenticationTier {
	GIS_SERVER, WEB_ADAPTOR, ARCGIS_PORTAL
}
