package com.esri.arcgis.discovery.admin.security;

/** The site's security. */
public class SecurityManager {
	/** @return true when the site is federated with a portal; its config store records no federation, so false */
	public boolean isFederatedServer() {
		return false;
	}
}
