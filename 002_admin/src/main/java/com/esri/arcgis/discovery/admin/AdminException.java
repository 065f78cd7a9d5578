/*
 * An unchecked exception for failed admin operations. Its message is given directly, taken from a
 * LogCode's message, or left to the cause.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/** A failed admin operation. */
public class AdminException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AdminException(String message) {
		super(message);
	}

	public AdminException(Throwable cause) {
		super(cause);
	}

	public AdminException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdminException(LogCode code) {
		super(code.message());
	}

	public AdminException(LogCode code, Throwable cause) {
		super(code.message(), cause);
	}
}
