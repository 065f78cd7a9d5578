package com.esri.arcgis.discovery.admin.security;

/** What a role may do with a resource. */
public enum Privilege {
	ACCESS
}
