package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

/** A service's configuration factory in a server context; the engine it would call is not part of this project. */
public class RemoteConfigFactoryImpl extends UnicastRemoteObject implements ConfigFactory {
	private static final long serialVersionUID = 1L;

	public RemoteConfigFactoryImpl() throws RemoteException {
	}

	public void init(String folderName, String serviceName, String serviceType, String cfCLSID,
			List<ServerDirectory> dirs, Map<String, String> env) {
	}

	public void shutdown() throws RemoteException {
		unexportObject(this, true);
	}
}
