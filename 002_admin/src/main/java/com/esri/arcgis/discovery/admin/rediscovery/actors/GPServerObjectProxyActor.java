package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;

/** A server object of a GP service's proxy pool: it serves the service's requests like any server object. */
public class GPServerObjectProxyActor extends GenericServerObjectActor {
	public GPServerObjectProxyActor(String serviceFolder, String serviceName, String serviceType, ObjectPoolStats poolStats,
			boolean idleTimeoutSet) throws Exception {
		super(serviceFolder, serviceName, serviceType, poolStats,
				ServiceConfigurationWrapper.getService(serviceFolder, serviceName, serviceType), idleTimeoutSet);
	}
}
