package com.esri.arcgis.discovery.admin.services.jobs;

import com.esri.arcgis.discovery.json.JSONObject;

/** The criteria of a search for geoprocessing jobs, as JSON. */
public class JobSearchQuery extends JSONObject {
	public static JSONObject toJSON(JobSearchQuery query) {
		return query;
	}
}
