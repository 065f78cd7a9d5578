package com.esri.arcgis.discovery.servicelib;

/** A failure in the service host. */
public class AGSException extends Exception {
	private static final long serialVersionUID = 1L;

	public AGSException(String message) {
		super(message);
	}

	public AGSException(Throwable cause) {
		super(cause);
	}
}
