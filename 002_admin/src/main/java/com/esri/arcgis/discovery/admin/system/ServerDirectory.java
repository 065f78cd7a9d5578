package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** A directory of the site that the server writes to, as the config store keeps it. */
public class ServerDirectory extends JSONObject {
	public ServerDirectory(String json) {
		super(json);
	}

	public String getDirectoryPath() {
		return optString("physicalPath", null);
	}

	/**
	 * @return the properties with server directory paths in their external form: the site keeps its directories
	 *         by their physical paths, which are that form already
	 */
	public static JSONObject externalizeServerDirPaths(JSONObject properties) {
		return properties;
	}
}
