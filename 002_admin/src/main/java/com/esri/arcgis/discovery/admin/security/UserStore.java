package com.esri.arcgis.discovery.admin.security;

/** The site's users. */
public interface UserStore {
}
