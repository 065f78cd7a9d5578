package com.esri.arcgis.discovery.servicelib;

/** How a server context is isolated. */
public enum ServerContextType {
	HIGH_ISOLATION, INPROC, LOW_ISOLATION
}
