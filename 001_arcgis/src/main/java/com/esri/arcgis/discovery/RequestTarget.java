package com.esri.arcgis.discovery;

/** What a request is for. */
public enum RequestTarget {
	SERVER_OBJECT
}
