package com.esri.arcgis.discovery.admin.security;

/** What a user may do with a resource. */
public enum Privilege {
	ACCESS
}
