package com.esri.arcgis.discovery.servicelib;

import java.io.Serializable;

/** A server directory handed to a hosted service. */
public class ServerDirectory implements Serializable {
	private static final long serialVersionUID = 1L;
}
