package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.client.AdminEndpoint;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/** The site's machines. */
public class ServerMachineManager {
	private final ConfigStore configStore;

	public ServerMachineManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	public ConfigStore getConfigStore() {
		return configStore;
	}

	/** @return the machine, or null when the site has none of that name */
	public ServerMachine getServerMachine(String machineName) {
		return configStore.getServerMachine(machineName);
	}

	public ServerMachine[] getAllServerMachines() {
		return configStore.getAllServerMachines();
	}

	/** Records whether the machine must catch up with the site's configuration, and why. */
	public void setSynchronizeFlag(boolean synchronize, String machineName, String reason) {
		ServerMachine machine = configStore.getServerMachine(machineName);
		machine.put("synchronize", synchronize).put("synchronizeReason", reason);
		configStore.putServerMachine(machine);
	}

	/** Adds the machine to the site unless it is there already; a machine without an admin URL gets one at a free port. */
	public ServerMachine registerServerMachine(String machineName) {
		ServerMachine machine = configStore.getServerMachine(machineName);
		if (machine == null) {
			machine = new ServerMachine();
			machine.setMachineName(machineName);
		}
		if (machine.getAdminURL() == null) {
			machine.setAdminURL(AdminEndpoint.newAdminURL());
			configStore.putServerMachine(machine);
		}
		return machine;
	}
}
