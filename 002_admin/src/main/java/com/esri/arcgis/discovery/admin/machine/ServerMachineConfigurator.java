package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.util.IPUtil;

/** Reads and writes this machine's own settings ({@link ServerMachineConfig}). */
public class ServerMachineConfigurator {
	/** @return this machine's settings, or null when it is not a machine of the site */
	public static ServerMachineConfig getServerMachineConfig() throws AdminException {
		try {
			ServerMachine machine = SiteManager.getInstance().getServerMachineManager().getServerMachine(IPUtil.getFQLocalHost());
			return machine == null ? null : new ServerMachineConfig(machine.toString());
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/** Forgets this machine's settings: it keeps no copy of its own, the site's record is read each time. */
	public static void deleteMachineConfig() {
	}
}
