package com.esri.arcgis.discovery.admin.security;

/** An issued token and when it expires (milliseconds since 1970, as text). */
public class Token {
	private final String token;
	private final String expires;

	public Token(String token, String expires) {
		this.token = token;
		this.expires = expires;
	}

	public String getTokenString() {
		return token;
	}
}
