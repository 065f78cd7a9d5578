package com.esri.arcgis.discovery.servicelib;

/** The product the service host initializes its engine for. */
public enum EsriProductCode {
	SERVER;

	public int toInt() {
		return ordinal();
	}
}
