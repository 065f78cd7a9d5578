/*
 * Wraps the text of a SOAP reply as a Response; the getter returns the string the constructor
 * received.
 */
package com.esri.arcgis.discovery;

/** The reply to a SOAP request. */
public class SoapResponse extends Response {
	private static final long serialVersionUID = 1L;
	private final String soapResponse;

	public SoapResponse(String soapResponse) {
		this.soapResponse = soapResponse;
	}

	public String getSoapResponse() {
		return soapResponse;
	}
}
