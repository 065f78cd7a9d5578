// Stand-in for the engine's service description; its text form lists its fields.
package com.esri.arcgis.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class IServiceDescription3Proxy implements IServiceDescription3 {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	/**
	 * The name, iid and reference are ignored in this stub; it keeps only the fields that are set.
	 */
	public IServiceDescription3Proxy(String name, String iid, Object reference) {
	}

	public void setName(String name) {
		fields.put("Name", name);
	}

	public void setType(String type) {
		fields.put("Type", type);
	}

	public void setDescription(String description) {
		fields.put("Description", description);
	}

	public void setCapabilities(String capabilities) {
		fields.put("Capabilities", capabilities);
	}

	public void setURL(String url) {
		fields.put("URL", url);
	}

	public void setParentType(String parentType) {
		fields.put("ParentType", parentType);
	}

	public String toString() {
		return fields.toString();
	}
}
