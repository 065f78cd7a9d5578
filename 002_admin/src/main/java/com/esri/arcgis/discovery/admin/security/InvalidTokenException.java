/*
 * A rejected token, reported by message or by cause; its subclass marks expired ones.
 */
package com.esri.arcgis.discovery.admin.security;

public class InvalidTokenException extends AGSSecurityException {
	private static final long serialVersionUID = 1L;

	public InvalidTokenException(String message) {
		super(message);
	}

	public InvalidTokenException(Throwable cause) {
		super(cause);
	}
}
