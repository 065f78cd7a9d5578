package com.esri.arcgis.discovery.statistics;

/** A service started (1) or stopped (2) at a time. */
public class ServiceLifeTimeEvent {
	public int event;
	public long timestamp;
}
