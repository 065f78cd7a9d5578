/*
 * Holds a configured State and a real-time State and converts them to and from JSON. toJSON writes
 * both getter values under entries of the lookupKeys table. fromJSONString builds a fresh Status
 * and sets each state only when the parsed object has the matching table key, parsing the stored
 * string with State.valueOf. Both methods read lookupKeys, which the static initializer fills
 * before any static method of the class can run.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

public class Status {

	public static final String REAL_TIME_STATE = "";
	public static final String CONFIGURED_STATE = "";
	/**
	 * Both states start as null and stay null unless a setter is called or fromJSONString finds
	 * the matching key.
	 */
	private State configuredState = null;
	private State realTimeState = null;

	/**
	 * @return the configuredState
	 */
	public State getConfiguredState() {
		return configuredState;
	}

	/**
	 * @param configuredState
	 *            the configuredState to set
	 */
	public void setConfiguredState(State configuredState) {
		this.configuredState = configuredState;
	}

	/**
	 * @return the realTimeState
	 */
	public State getRealTimeState() {
		return realTimeState;
	}

	/**
	 * @param realTimeState
	 *            the realTimeState to set
	 */
	public void setRealTimeState(State realTimeState) {
		this.realTimeState = realTimeState;
	}

	/**
	 * The argument must not be null, because its getters are called directly.
	 */
	public static JSONObject toJSON(Status status) {
		JSONObject statusJson = new JSONObject();
		statusJson.put(lookupKeys[4], status.getConfiguredState());
		statusJson.put(lookupKeys[5], status.getRealTimeState());
		return statusJson;
	}

	/**
	 * Keys that are absent leave the matching state null rather than causing an error.
	 */
	public static Status fromJSONString(String jsonString) {
		JSONObject statusObject = new JSONObject(jsonString);
		Status status = new Status();
		if (statusObject.has(lookupKeys[0])) {
			status.setConfiguredState(State.valueOf(statusObject.getString(lookupKeys[2])));
		}

		if (statusObject.has(lookupKeys[1])) {
			status.setRealTimeState(State.valueOf(statusObject.getString(lookupKeys[3])));
		}

		return status;
	}

	/**
	 * Filled exactly once by the static block below; toJSON and fromJSONString read indices 0 to
	 * 5.
	 */
	private static final String[] lookupKeys;

	// Decodes the XOR-encoded string table
	static {
		String[] encoded = { "", "", "", "", "", "" };
		int[] xorKey = { 33, 124, 113, 60, 15 };
		lookupKeys = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Each character is XORed with the key entry at its position modulo 5, so the key
				// repeats every five characters; intern lets equal results share one String
				// instance.
				chars[j] ^= xorKey[j % 5];
			}
			lookupKeys[i] = new String(chars).intern();
		}
	}

}
