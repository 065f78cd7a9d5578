/*
 * Wraps the site's deployment document: which app server it uses and whether the optimized cluster
 * is on.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** How the site is deployed: which app server runs its services. */
public class DeploymentConfig extends JSONObject {
	private static final String APP_SERVER = "appServer";
	private static final String OPTIMIZED_CLUSTER = "optimizedCluster";

	public DeploymentConfig() {
	}

	/**
	 * Built from the stored JSON text, as ConfigStore.getDeploymentConfig does.
	 */
	public DeploymentConfig(String json) {
		super(json);
	}

	public String getAppServer() {
		return optString(APP_SERVER, null);
	}

	public void setAppServer(String appServer) {
		put(APP_SERVER, appServer);
	}

	/**
	 * A missing key counts as enabled.
	 */
	public boolean optimizedClusterEnabled() {
		return optBoolean(OPTIMIZED_CLUSTER, true);
	}
}
