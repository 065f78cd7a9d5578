package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONObject;

/** A metric of the site's usage statistics, as the config store keeps it. */
public class Metric extends JSONObject {
	public Metric(String json) {
		super(json);
	}

	public static Metric fromJSONString(String json) {
		return new Metric(json);
	}

	public String getMetricName() {
		return optString("metricName", null);
	}
}
