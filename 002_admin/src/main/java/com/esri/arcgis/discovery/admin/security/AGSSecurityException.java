/*
 * A checked exception for security operations, built from a message, a cause, or a log code whose
 * message becomes the exception's message.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.logging.LogCode;

/** A refused or failed security operation. */
public class AGSSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public AGSSecurityException(String message) {
		super(message);
	}

	public AGSSecurityException(Throwable cause) {
		super(cause);
	}

	public AGSSecurityException(LogCode code, Throwable cause) {
		super(code.message(), cause);
	}
}
