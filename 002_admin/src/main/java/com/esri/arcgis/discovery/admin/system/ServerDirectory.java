package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

/** A directory of the site that the server writes to, as the config store keeps it. */
public class ServerDirectory extends JSONObject {
	public ServerDirectory(String json) {
		super(json);
	}

	public String getDirectoryPath() {
		return optString("physicalPath", null);
	}

	/** @return the path under which the directory is served */
	public String getVirtualPath() {
		return optString("virtualPath", null);
	}

	/** @return the properties with the physical path of each of the site's server directories put as its virtual path */
	public static JSONObject externalizeServerDirPaths(JSONObject properties) {
		JSONObject external = new JSONObject();
		for (String key : properties.keySet()) {
			Object value = properties.get(key);
			for (ServerDirectoryType type : ServerDirectoryType.values()) {
				for (ServerDirectory dir : SiteManager.getInstance().getSystemManager().getAllDirectories(type)) {
					if (value instanceof String && dir.getVirtualPath() != null) {
						value = ((String) value).replace(dir.getDirectoryPath(), dir.getVirtualPath());
					}
				}
			}
			external.put(key, value);
		}
		return external;
	}
}
