package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.json.JSONObject;

/** A group of the site's machines that runs services, as the config store keeps it. */
public class Cluster extends JSONObject {
}
