package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/** A group of the site's machines that runs services, as the config store keeps it. */
public class Cluster extends JSONObject {
	public Cluster() {
	}

	public Cluster(String json) {
		super(json);
	}

	public ClusterInfo getClusterInfo() {
		return new ClusterInfo(toString());
	}

	/** @return the names of the cluster's machines */
	public String[] getMachines() {
		JSONArray machines = optJSONArray("machineNames");
		String[] names = new String[machines == null ? 0 : machines.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = machines.getString(i);
		}
		return names;
	}
}
