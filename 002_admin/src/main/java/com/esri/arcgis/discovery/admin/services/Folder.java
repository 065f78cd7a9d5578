package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/** A folder of the site's services, as the config store keeps it. */
public class Folder extends JSONObject {
	private static final String NAME = "folderName";

	public Folder() {
	}

	public Folder(String json) {
		super(json);
	}

	public String getName() {
		return optString(NAME, null);
	}

	public void setName(String name) {
		put(NAME, name);
	}

	public void setDescription(String description) {
		put("description", description);
	}
}
