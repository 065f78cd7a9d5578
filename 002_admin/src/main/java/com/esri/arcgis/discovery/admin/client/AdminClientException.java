package com.esri.arcgis.discovery.admin.client;

/** A call to a machine's admin that failed; its cause says why (an IOException when the machine was not reached). */
public class AdminClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public AdminClientException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
