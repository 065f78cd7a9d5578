package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** A service of the site, as the config store keeps it. */
public class Service extends JSONObject {
	public static boolean ab = false;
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

	public String getProvider() {
		return optString("provider", null);
	}

	public State getConfiguredState() {
		return State.valueOf(optString("configuredState", State.STOPPED.name()));
	}

	public boolean isDeprecated() {
		return optBoolean("isDeprecated", false);
	}

	public String getDescription() {
		return optString("description", null);
	}

	public String getCapabilities() {
		return optString("capabilities", null);
	}

	/** @return the service's extensions by type */
	public Map<String, Extension> getAllExtensions() {
		Map<String, Extension> extensions = new LinkedHashMap<String, Extension>();
		JSONArray list = optJSONArray("extensions");
		for (int i = 0; list != null && i < list.length(); i++) {
			Extension extension = new Extension(getType(), list.getJSONObject(i));
			extensions.put(extension.getType(), extension);
		}
		return extensions;
	}

	public int getMinInstancesPerNode() {
		return optInt("minInstancesPerNode", 1);
	}

	public int getMaxInstancesPerNode() {
		return optInt("maxInstancesPerNode", 2);
	}

	/** @return the service property, or null when the service has none of that name */
	public String getServiceProperty(String name) {
		JSONObject properties = optJSONObject("properties");
		return properties == null ? null : properties.optString(name, null);
	}

	/** @return the seconds a request may use a server object */
	public int getMaxUsageTime() {
		return optInt("maxUsageTime", 600);
	}

	/** @return the seconds a request may wait for a server object */
	public int getMaxWaitTime() {
		return optInt("maxWaitTime", 60);
	}

	/** @return the seconds an added server object may stay idle */
	public int getMaxIdleTime() {
		return optInt("maxIdleTime", 1800);
	}
}
