package com.esri.arcgis.discovery.admin.security;

/** The site's roles. */
public interface RoleStore {
}
