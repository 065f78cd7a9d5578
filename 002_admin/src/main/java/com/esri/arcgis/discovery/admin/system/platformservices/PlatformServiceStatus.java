package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/** A platform service's state as the site configures it and as it runs on each machine. */
public class PlatformServiceStatus extends JSONObject {
	private static final String CONFIGURED_STATE = "configuredState";
	private static final String RT_STATE = "realTimeState";

	public State getConfiguredState() {
		String state = optString(CONFIGURED_STATE, null);
		return state == null ? null : State.valueOf(state);
	}

	public void setConfiguredState(State state) {
		put(CONFIGURED_STATE, state == null ? null : state.name());
	}

	/** Records the service's state on one machine. */
	public void setRtState(String machineName, State state) {
		JSONObject rtStates = optJSONObject(RT_STATE);
		put(RT_STATE, (rtStates == null ? new JSONObject() : rtStates).put(machineName, state.name()));
	}
}
