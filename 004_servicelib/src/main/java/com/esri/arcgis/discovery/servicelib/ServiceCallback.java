package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;

/** Calls from a hosted service back to its owner. */
public interface ServiceCallback extends Remote {
}
