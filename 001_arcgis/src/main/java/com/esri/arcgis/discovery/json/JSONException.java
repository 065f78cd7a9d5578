/*
 * Unchecked exception thrown for JSON syntax errors, missing keys and indexes, and values of the
 * wrong type.
 */
package com.esri.arcgis.discovery.json;

public class JSONException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Takes the cause's message as its own.
	 */
	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
