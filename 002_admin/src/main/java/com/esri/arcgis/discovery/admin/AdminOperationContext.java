package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

/** One admin operation in progress: its name and the properties of the request that asked for it. */
public class AdminOperationContext {
	private final String name;
	private final Map<String, Object> requestProperties = new HashMap<String, Object>();

	public AdminOperationContext(String name) {
		this.name = name;
	}

	public void setOption(String key, Object value) {
		requestProperties.put(key, value);
	}

	public Map<String, Object> getAllRequestProperties() {
		return requestProperties;
	}
}
