package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/** The configuration of the token manager, as the security configuration keeps it. */
public class TokenManagerConfig extends JSONObject {
	public TokenManagerConfig(String json) {
		super(json);
	}

	public static TokenManagerConfig fromJSONString(String json) {
		return new TokenManagerConfig(json);
	}
}
