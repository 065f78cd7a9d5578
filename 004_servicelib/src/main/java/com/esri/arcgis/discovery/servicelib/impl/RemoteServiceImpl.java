package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

/**
 * A service's place in a server context. The server object that would serve it belongs to the engine,
 * which is not part of this project, so product code and configuration are taken and not used.
 */
public class RemoteServiceImpl extends UnicastRemoteObject implements Service {
	private static final long serialVersionUID = 1L;
	private ServerContext parent;

	public RemoteServiceImpl() throws RemoteException {
	}

	public void setProductCode(EsriProductCode code) {
	}

	public void init(ServiceConfigProperties properties, List<ServerDirectory> dirs, Map<String, String> env,
			ServiceCallback callback) {
	}

	public void setParentContext(ServerContext parent) {
		this.parent = parent;
	}

	public String getID() {
		return String.valueOf(hashCode());
	}

	/** Leaves the parent context and stops taking calls. */
	public void shutdown() throws RemoteException, AGSException {
		if (parent != null) {
			parent.removeObject(getID());
		}
		unexportObject(this, true);
	}
}
