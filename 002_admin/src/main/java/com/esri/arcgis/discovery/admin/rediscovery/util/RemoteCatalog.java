/*
 * Adapts the catalog to the utility-object contract. The constructor exports it for remote calls,
 * and init, handleRequest, getID and shutdown forward to the catalog, wrapping any exception in
 * AGSException.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.UUID;

/** The service catalog as a utility object that a server context holds and the catalog actor calls. */
public class RemoteCatalog extends Catalog implements UtilityObject {
	public RemoteCatalog() throws RemoteException {
		// Port 0 lets RMI pick any free port.
		UnicastRemoteObject.exportObject(this, 0);
	}

	public void init(Map<String, String> props) throws AGSException {
		try {
			// Ignores the given properties and gives the catalog a fresh random UUID.
			init(UUID.randomUUID().toString());
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	public Response handleRequest(Request request) throws AGSException {
		try {
			return super.handleRequest(request);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	public String getID() {
		return getCatalogID();
	}

	public void shutdown() {
		cleanup();
	}
}
