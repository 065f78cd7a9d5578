package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.json.JSONObject;

/** The description of a cluster: its name. */
public class ClusterInfo extends JSONObject {
	public ClusterInfo(String json) {
		super(json);
	}

	public String getClusterName() {
		return optString("clusterName", null);
	}
}
