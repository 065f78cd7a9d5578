/*
 * Carries a SOAP message as text on top of the common Request fields; the text stays null until
 * setSoapRequest is called.
 */
package com.esri.arcgis.discovery;

/** A request that carries a SOAP message. */
public class SoapRequest extends Request {
	private static final long serialVersionUID = 1L;
	private String soapRequest;

	public SoapRequest(RequestTarget target) {
		super(target);
	}

	public String getSoapRequest() {
		return soapRequest;
	}

	public void setSoapRequest(String soapRequest) {
		this.soapRequest = soapRequest;
	}
}
