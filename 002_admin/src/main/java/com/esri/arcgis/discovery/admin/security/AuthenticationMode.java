package com.esri.arcgis.discovery.admin.security;

/** How requests prove who sends them. */
public enum AuthenticationMode {
	ARCGIS_TOKEN, WEB_ADAPTOR_AUTHENTICATION, ARCGIS_PORTAL_TOKEN
}
