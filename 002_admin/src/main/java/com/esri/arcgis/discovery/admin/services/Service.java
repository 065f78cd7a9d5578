package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A service of the site, as the config store keeps it. */
public class Service extends JSONObject {
	private static final String NAME = "serviceName";
	private static final String TYPE = "type";
	private static final String PROVIDER = "provider";
	private static final String DESCRIPTION = "description";
	private static final String CLUSTER_NAME = "clusterName";
	private static final String CONFIGURED_STATE = "configuredState";
	private static final String JSON_PROPERTIES = "jsonProperties";
	private static final String PORTAL_PROPERTIES = "portalProperties";
	private static final String MANAGED_SERVICES = "managedServices";
	private static final String MIN_INSTANCES = "minInstancesPerNode";
	private static final String MAX_INSTANCES = "maxInstancesPerNode";
	private static final String MAX_WAIT_TIME = "maxWaitTime";
	private static final String MAX_IDLE_TIME = "maxIdleTime";
	private static final String MAX_USAGE_TIME = "maxUsageTime";
	private static final String ITEM_INFO = "itemInfo";
	/** The providers of the version 11 runtime carry this suffix. */
	private static final String RUNTIME11_SUFFIX = "11";

	/** Control flag; stays false. */
	public static boolean ab;

	public Service() {
	}

	public Service(String json) {
		super(json);
	}

	/** @return true when the provider runs its services in the version 11 runtime */
	public static boolean isRuntime11(String provider) {
		return provider != null && provider.endsWith(RUNTIME11_SUFFIX);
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

	/** @return the service's provider, the empty provider when it names none */
	public String getProvider() {
		return optString(PROVIDER, "");
	}

	public String getDescription() {
		return optString(DESCRIPTION, null);
	}

	public void setDescription(String description) {
		put(DESCRIPTION, description);
	}

	public String getClusterName() {
		return optString(CLUSTER_NAME, null);
	}

	public void setClusterName(String clusterName) {
		put(CLUSTER_NAME, clusterName);
	}

	/** @return the state the service is meant to be in, STOPPED when none is set */
	public State getConfiguredState() {
		return State.valueOf(optString(CONFIGURED_STATE, State.STOPPED.name()));
	}

	public void setConfiguredState(State state) {
		put(CONFIGURED_STATE, state.name());
	}

	public JSONObject getJsonProperties() {
		return optJSONObject(JSON_PROPERTIES);
	}

	public PortalProperties getPortalProperties() {
		JSONObject portalProperties = optJSONObject(PORTAL_PROPERTIES);
		return portalProperties == null ? null : new PortalProperties(portalProperties.toString());
	}

	public boolean isManagedServiceAvailable() {
		return getManagedServices() != null;
	}

	/** @return the names of the services whose instances follow this one's, or null */
	public JSONArray getManagedServices() {
		return optJSONArray(MANAGED_SERVICES);
	}

	/** Takes over the properties of the other service that this one does not set. */
	public void mergeServiceProperties(Service other) {
		for (String key : other.keySet()) {
			if (!has(key)) {
				put(key, other.get(key));
			}
		}
	}

	public int getMinInstancesPerNode() {
		return optInt(MIN_INSTANCES, 1);
	}

	public void setMinInstancesPerNode(int min) {
		put(MIN_INSTANCES, min);
	}

	public int getMaxInstancesPerNode() {
		return optInt(MAX_INSTANCES, 2);
	}

	public void setMaxInstancesPerNode(int max) {
		put(MAX_INSTANCES, max);
	}

	public int getMaxWaitTime() {
		return optInt(MAX_WAIT_TIME, 60);
	}

	public void setMaxWaitTime(int seconds) {
		put(MAX_WAIT_TIME, seconds);
	}

	public int getMaxIdleTime() {
		return optInt(MAX_IDLE_TIME, 1800);
	}

	public void setMaxIdleTime(int seconds) {
		put(MAX_IDLE_TIME, seconds);
	}

	public int getMaxUsageTime() {
		return optInt(MAX_USAGE_TIME, 600);
	}

	public void setMaxUsageTime(int seconds) {
		put(MAX_USAGE_TIME, seconds);
	}

	public String getItemInfoDescription() {
		return itemInfo().optString("description", null);
	}

	public void setItemInfoDescription(String description) {
		put(ITEM_INFO, itemInfo().put("description", description));
	}

	public String getItemInfoSummary() {
		return itemInfo().optString("summary", null);
	}

	public void setItemInfoSummary(String summary) {
		put(ITEM_INFO, itemInfo().put("summary", summary));
	}

	public List<String> getItemInfoTags() {
		JSONArray tags = itemInfo().optJSONArray("tags");
		List<String> list = new ArrayList<String>();
		for (int i = 0; tags != null && i < tags.length(); i++) {
			list.add(tags.getString(i));
		}
		return list;
	}

	public void setItemInfoTags(List<String> tags) {
		put(ITEM_INFO, itemInfo().put("tags", tags));
	}

	public void setItemInfoAccessInformation(String accessInformation) {
		put(ITEM_INFO, itemInfo().put("accessInformation", accessInformation));
	}

	public String getItemInfoThumbnailFile() {
		return itemInfo().optString("thumbnail", null);
	}

	public void setItemInfoThumbnailFile(String thumbnail) {
		put(ITEM_INFO, itemInfo().put("thumbnail", thumbnail));
	}

	private JSONObject itemInfo() {
		JSONObject itemInfo = optJSONObject(ITEM_INFO);
		return itemInfo == null ? new JSONObject() : itemInfo;
	}

	public boolean isDeprecated() {
		return optBoolean("isDeprecated", false);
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

	/** @return the service property, or null when the service has none of that name */
	public String getServiceProperty(String name) {
		JSONObject properties = optJSONObject("properties");
		return properties == null ? null : properties.optString(name, null);
	}

	/** @return true when the service's provider runs it outside the engine's server objects */
	public boolean isNonArcObjectsService() {
		return optBoolean("outsideEngine", false);
	}
}
