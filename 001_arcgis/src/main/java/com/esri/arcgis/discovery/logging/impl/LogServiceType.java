/*
 * Two kinds of log service; the node agent always passes SERVER.
 */
package com.esri.arcgis.discovery.logging.impl;

public enum LogServiceType {
	SERVER, PORTAL
}
