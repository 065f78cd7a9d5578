package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.OSUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** The service host processes that this process started for its services. */
public class ArcSOCManager {
	/** Ends every child process that runs the service host executable, waiting for each at most the given seconds. */
	public void killArcSOCProcesses(int timeoutSeconds) throws Exception {
		Path exe = Paths.get(OSUtil.isWindows() ? ServerContextFactory.ARCSOC_EXE_WIN : ServerContextFactory.ARCSOC_EXE_LINUX).toRealPath();
		for (ProcessHandle process : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
			if (process.info().command().map(command -> Paths.get(command).equals(exe)).orElse(false)) {
				process.destroy();
				process.onExit().get(timeoutSeconds, TimeUnit.SECONDS);
			}
		}
	}
}
