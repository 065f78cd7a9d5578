/*
 * An empty request aimed at the server object, used only as a stop signal.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;

/** Asks a request-handling thread to stop. */
public class ShutdownRequest extends Request {
	private static final long serialVersionUID = 1L;

	public ShutdownRequest() {
		super(RequestTarget.SERVER_OBJECT);
	}
}
