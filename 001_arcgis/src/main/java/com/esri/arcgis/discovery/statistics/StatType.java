package com.esri.arcgis.discovery.statistics;

/** What a statistics reader reads: request usage, running instances or service lifecycle events. */
public enum StatType {
	USAGE_STAT, INSTANCE_STAT, LIFECYCLE_STAT
}
