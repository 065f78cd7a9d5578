package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.json.JSONObject;

/** A machine of the site, as the config store keeps it. */
public class ServerMachine extends JSONObject {
	private static final String MACHINE_NAME = "machineName";
	private static final String ADMIN_URL = "adminURL";

	public ServerMachine() {
	}

	public ServerMachine(String json) {
		super(json);
	}

	public String getMachineName() {
		return optString(MACHINE_NAME, null);
	}

	public void setMachineName(String machineName) {
		put(MACHINE_NAME, machineName);
	}

	/** @return the URL of the machine's admin endpoint */
	public String getAdminURL() {
		return optString(ADMIN_URL, null);
	}

	public void setAdminURL(String adminURL) {
		put(ADMIN_URL, adminURL);
	}

	/** Marks the machine as one that must synchronize with the site. */
	public void setSynchronize(boolean synchronize) {
		put("synchronize", synchronize);
	}

	/** @return true when the machine is flagged to take the site's configuration */
	public boolean shouldSynchronize() {
		return optBoolean("synchronize", false);
	}
}
