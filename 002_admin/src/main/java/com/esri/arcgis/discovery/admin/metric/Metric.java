package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/** A usage metric of the site, as the config store keeps it: the period and queries of a usage report. */
public class Metric extends JSONObject {
	public static boolean flowFlag = false;

	public Metric() {
	}

	public Metric(String json) {
		super(json);
	}

	public static Metric fromJSONString(String json) {
		return new Metric(json);
	}

	public String getMetricName() {
		return optString("metricName", null);
	}

	public void setName(String name) {
		put("metricName", name);
	}

	/** @return the report's period: a preset, or the custom range from {@link #getDateFrom()} */
	public String getSince() {
		return optString("since", null);
	}

	public void setSince(String since) {
		put("since", since);
	}

	public Long getDateFrom() {
		return has("from") ? getLong("from") : null;
	}

	public Long getDateTo() {
		return has("to") ? getLong("to") : null;
	}

	public void setDateRange(Long from, Long to) {
		put("from", from);
		put("to", to);
	}

	/** @return the minutes of a report's time slices, -1 when the period decides */
	public int getAggregationInterval() {
		return optInt("aggregationInterval", -1);
	}

	public void setAggregationInterval(int minutes) {
		put("aggregationInterval", minutes);
	}

	public JSONObject getMetadata() {
		return optJSONObject("metadata");
	}

	public void setMetadata(JSONObject metadata) {
		put("metadata", metadata);
	}

	public MetricQuery[] getMetricQueries() {
		JSONArray queries = optJSONArray("metricQueries");
		MetricQuery[] result = new MetricQuery[queries == null ? 0 : queries.length()];
		for (int i = 0; i < result.length; i++) {
			JSONObject query = queries.getJSONObject(i);
			result[i] = new MetricQuery(strings(query.getJSONArray("resources")), strings(query.getJSONArray("metrictypes")));
		}
		return result;
	}

	public void setMetricQueries(MetricQuery[] queries) {
		JSONArray array = new JSONArray();
		for (MetricQuery query : queries) {
			array.put(new JSONObject().put("resources", new JSONArray(query.resources)).put("metrictypes",
					new JSONArray(query.metrictypes)));
		}
		put("metricQueries", array);
	}

	/** @return the metric as it was given, when it was given as JSON */
	public JSONObject getJson() {
		return optJSONObject("json");
	}

	public void setJson(JSONObject json) {
		put("json", json);
	}

	private static String[] strings(JSONArray array) {
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}
}
