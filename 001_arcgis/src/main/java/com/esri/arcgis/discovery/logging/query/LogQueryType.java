/*
 * Kinds of log query, one each for server and portal.
 */
package com.esri.arcgis.discovery.logging.query;

public enum LogQueryType {
	SERVER, PORTAL
}
