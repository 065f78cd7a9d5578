package com.esri.arcgis.discovery.admin;

/** The state of a machine, service or platform service. */
public enum State {
	STARTING, STARTED, STOPPING, STOPPED, UNKNOWN
}
