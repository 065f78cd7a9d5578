/*
 * A Response carrying a reason string, set only through the constructor, that tells the receiver a
 * restart is wanted now.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

public class RestartNowResponse extends Response {

	private static final long serialVersionUID = 1L;
	private String reason = defaultReason;
	private static final String defaultReason = "";
	
	public RestartNowResponse(String reason) {
		this.reason = reason;
	}
	
	public String getReason() {
		return reason;
	}
}
