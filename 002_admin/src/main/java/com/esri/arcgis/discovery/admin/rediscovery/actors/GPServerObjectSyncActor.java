package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;

/** A server object of a GP service's sync pool: it runs the service's asynchronous jobs. */
public class GPServerObjectSyncActor extends GenericServerObjectActor {
	public GPServerObjectSyncActor(String serviceFolder, String serviceName, String serviceType, ObjectPoolStats poolStats,
			boolean idleTimeoutSet) throws Exception {
		super(serviceFolder, serviceName, serviceType, poolStats,
				ServiceConfigurationWrapper.getService(serviceFolder, serviceName, serviceType), idleTimeoutSet);
	}
}
