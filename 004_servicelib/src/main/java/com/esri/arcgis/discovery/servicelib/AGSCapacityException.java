package com.esri.arcgis.discovery.servicelib;

/** The server context takes no more objects. */
public class AGSCapacityException extends AGSException {
	private static final long serialVersionUID = 1L;

	public AGSCapacityException(String message) {
		super(message);
	}
}
