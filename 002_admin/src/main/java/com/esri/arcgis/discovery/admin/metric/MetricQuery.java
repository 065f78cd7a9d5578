package com.esri.arcgis.discovery.admin.metric;

/** The resources (services) of a usage metric and the metric types reported for each. */
public class MetricQuery {
	public String[] resources;
	public String[] metrictypes;

	public MetricQuery(String[] resources, String[] metrictypes) {
		this.resources = resources;
		this.metrictypes = metrictypes;
	}
}
