package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/** The configuration of a user or role store, as the security configuration keeps it. */
public class IdentityStoreConfig extends JSONObject {
	public IdentityStoreConfig(String json) {
		super(json);
	}

	public static IdentityStoreConfig fromJSONString(String json) {
		return new IdentityStoreConfig(json);
	}

	public JSONObject toJSON() {
		return this;
	}
}
