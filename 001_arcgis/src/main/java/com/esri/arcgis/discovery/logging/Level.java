package com.esri.arcgis.discovery.logging;

/** Log levels, from the most to the least severe; STAT and IMPSTAT mark statistics. */
public enum Level {
	OFF, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG, STAT, IMPSTAT;

	public static Level parse(String name) {
		return valueOf(name.trim().toUpperCase());
	}
}
