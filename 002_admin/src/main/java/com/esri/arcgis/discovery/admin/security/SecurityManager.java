package com.esri.arcgis.discovery.admin.security;

/** The site's security, as its security config gives it. */
public class SecurityManager {
	private final SecurityConfig securityConfig;

	public SecurityManager(SecurityConfig securityConfig) {
		this.securityConfig = securityConfig;
	}

	/** @return true when the site's security config gives it the federated server role */
	public boolean isFederatedServer() {
		return securityConfig.getServerRole() == ServerRole.FEDERATED_SERVER;
	}
}
