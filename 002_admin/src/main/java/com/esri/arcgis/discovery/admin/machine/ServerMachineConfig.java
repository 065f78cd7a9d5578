/*
 * Wraps this machine's settings JSON and reads two optional string fields from it, each returning
 * null when its key is absent.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.json.JSONObject;

/** This machine's own settings, kept on the machine. */
public class ServerMachineConfig extends JSONObject {
	public ServerMachineConfig(String json) {
		super(json);
	}

	public String getMachineName() {
		return optString("machineName", null);
	}

	public String getWebServerCertificateAlias() {
		return optString("webServerCertificateAlias", null);
	}
}
