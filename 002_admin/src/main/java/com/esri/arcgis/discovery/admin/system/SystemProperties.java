package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** The site's system properties, as the config store keeps them. */
public class SystemProperties extends JSONObject {
	public SystemProperties() {
	}

	public SystemProperties(String json) {
		super(json);
	}
}
