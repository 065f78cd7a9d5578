package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Paths;

/** What the node agent hands its plugins and observers. */
public class NodeAgentContext {
	public Logger getLogger() throws NodeAgentException {
		try {
			return LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
					PathFinder.getDefaultStatsDir());
		} catch (RuntimeException e) {
			throw new NodeAgentException(e);
		}
	}

	/** @return true on an Amazon cloud machine, as its firmware tells */
	public static boolean isRunningOnAWS() {
		try {
			return Files.readString(Paths.get("/sys/devices/virtual/dmi/id/sys_vendor")).contains("Amazon");
		} catch (Exception e) {
			return false;
		}
	}
}
