/*
 * Holds three strings about a request's origin, set once in the constructor and only read
 * afterward; the constructor does not check any of them for null.
 */
package com.esri.arcgis.discovery.admin.security;

/** Where a request that presents a token comes from. */
public class RequestParams {
	private final String remoteIPAddr;
	private final String xForwardedFor;
	private final String referer;

	public RequestParams(String remoteIPAddr, String xForwardedFor, String referer) {
		this.remoteIPAddr = remoteIPAddr;
		this.xForwardedFor = xForwardedFor;
		this.referer = referer;
	}

	public String getRemoteIPAddr() {
		return remoteIPAddr;
	}

	public String getxForwardedFor() {
		return xForwardedFor;
	}

	public String getReferer() {
		return referer;
	}
}
