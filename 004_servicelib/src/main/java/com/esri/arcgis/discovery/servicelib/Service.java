package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** A service instance held by a server context. */
public interface Service extends Remote {
	void shutdown() throws RemoteException, AGSException;
}
