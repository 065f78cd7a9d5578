package com.esri.arcgis.discovery;

/** A request for the WSDL of the service catalog at the request URL. */
public class WsdlRequest extends Request {
	private static final long serialVersionUID = 1L;

	public WsdlRequest(RequestTarget target) {
		super(target);
	}
}
