/*
 * An invalid token that has expired, carrying only a message.
 */
package com.esri.arcgis.discovery.admin.security;

public class ExpiredTokenException extends InvalidTokenException {
	private static final long serialVersionUID = 1L;

	public ExpiredTokenException(String message) {
		super(message);
	}
}
