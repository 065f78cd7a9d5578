/*
 * Remote interface to a service host process, so every call can throw RemoteException.
 * ServerContextFactory reads a stub of it from the started process, then calls init with the
 * capacity and then setProductCode before handing it out. Services, config factories and utility
 * objects are made through it, and a create can be refused with AGSCapacityException. An object is
 * removed by its id.
 */
package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/** A service host process that holds services, config factories and utility objects. */
public interface ServerContext extends Remote {
	void setProductCode(EsriProductCode code) throws AGSException, RemoteException;

	/**
	 * ServerContextFactory calls this first, passing the capacity it was asked for.
	 */
	void init(int maxObjects) throws AGSException, RemoteException;

	void enable(boolean bFlag) throws AGSException, RemoteException;

	boolean isEnabled() throws AGSException, RemoteException;

	String getContextID() throws AGSException, RemoteException;

	void setContextID(String id) throws AGSException, RemoteException;

	/**
	 * A create can be refused with AGSCapacityException, separately from other AGSException
	 * failures.
	 */
	Service createService(ServiceConfigProperties properties, List<ServerDirectory> dirs, Map<String, String> env,
			ServiceCallback callback) throws AGSCapacityException, AGSException, RemoteException;

	ConfigFactory createConfigFactory(String folderName, String serviceName, String serviceType, String cfCLSID,
			List<ServerDirectory> dirs, Map<String, String> env) throws RemoteException, AGSCapacityException, AGSException;

	UtilityObject createUtilityObject(String className, Map<String, String> props)
			throws RemoteException, AGSCapacityException, AGSException;

	boolean reserveCapacity() throws AGSException, RemoteException;

	void release() throws AGSException, RemoteException;

	void terminate() throws AGSException, RemoteException;

	/**
	 * Unlike most methods here, this one declares only RemoteException.
	 */
	void removeObject(String id) throws RemoteException;

	String getPID() throws RemoteException;
}
