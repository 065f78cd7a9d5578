/*
 * Declares an RMI remote contract: init takes a string map, handleRequest turns a Request into a
 * Response, getID returns an identifier, and shutdown ends the object; every method can throw
 * RemoteException or AGSException.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public abstract interface UtilityObject extends Remote
{
  public abstract void init(Map<String, String> paramMap)
    throws RemoteException, AGSException;

  /**
   * Only this method also declares AGSUsageTimeoutException.
   */
  public abstract Response handleRequest(Request paramRequest)
    throws RemoteException, AGSUsageTimeoutException, AGSException;

  public abstract String getID()
    throws RemoteException, AGSException;

  public abstract void shutdown()
    throws RemoteException, AGSException;
}
