package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;

import java.util.concurrent.TimeUnit;

/** The service host processes that this process started for its services. */
public class ArcSOCManager {
	/** Ends every service host process of this process, waiting for each at most the given seconds. */
	public void killArcSOCProcesses(int timeoutSeconds) throws Exception {
		for (ProcessHandle process : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
			if (process.info().commandLine().orElse("").contains(ServerContextFactory.SERVICE_HOST_CLASS)) {
				process.destroy();
				process.onExit().get(timeoutSeconds, TimeUnit.SECONDS);
			}
		}
	}
}
