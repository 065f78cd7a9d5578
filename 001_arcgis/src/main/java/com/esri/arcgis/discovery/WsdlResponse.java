package com.esri.arcgis.discovery;

/** The WSDL of a service catalog. */
public class WsdlResponse extends Response {
	private static final long serialVersionUID = 1L;
	private final String wsdl;

	public WsdlResponse(String wsdl) {
		this.wsdl = wsdl;
	}

	public String getWsdl() {
		return wsdl;
	}
}
