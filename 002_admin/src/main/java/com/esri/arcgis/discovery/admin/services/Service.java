package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/** A service of the site, as the config store keeps it. */
public class Service extends JSONObject {
	private static final String NAME = "serviceName";
	private static final String TYPE = "type";

	public Service() {
	}

	public Service(String json) {
		super(json);
	}

	public String getName() {
		return optString(NAME, null);
	}

	public void setName(String name) {
		put(NAME, name);
	}

	public String getType() {
		return optString(TYPE, null);
	}

	public void setType(String type) {
		put(TYPE, type);
	}
}
