package com.esri.arcgis.discovery;

import java.io.Serializable;

/** The service host's reply to a request; carries the failure when the request failed. */
public class Response implements Serializable {
	private static final long serialVersionUID = 1L;
	private Throwable exception;

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}
}
