package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminEndpoint;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;
import java.util.TreeMap;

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

	/** Records that the machine (if the site has it) must, or need not, synchronize with the site; the reason is for the log. */
	public void setSynchronizeFlag(boolean synchronize, String machineName, String reason) {
		ServerMachine machine = configStore.getServerMachine(machineName);
		if (machine != null) {
			machine.setSynchronize(synchronize);
			configStore.putServerMachine(machine);
		}
	}

	/** @return the site's machines by name */
	public Map<String, ServerMachine> getAvailableServerMachines() {
		Map<String, ServerMachine> machines = new TreeMap<String, ServerMachine>();
		for (ServerMachine machine : getAllServerMachines()) {
			machines.put(machine.getMachineName(), machine);
		}
		return machines;
	}

	/** Gives the machine's record the new name. */
	public void renameServerMachine(String oldName, String newName) {
		ServerMachine machine = getServerMachine(oldName);
		machine.setMachineName(newName);
		configStore.putServerMachine(machine);
		configStore.removeServerMachine(oldName);
	}

	/** @return the machine's configured state, and STARTED as its real-time state while its admin answers */
	public Status getServerMachineStatus(String machineName) {
		ServerMachine machine = getServerMachine(machineName);
		Status status = new Status();
		status.setConfiguredState(State.valueOf(machine.optString("configuredState", State.STARTED.name())));
		status.setRealTimeState(HttpUtil.isURLAlive(machine.getAdminURL()) ? State.STARTED : State.STOPPED);
		return status;
	}

	/** Deletes this machine's local copies of the site's configuration. */
	public void removeLocalCachedConfigurations() {
		FileUtil.deleteDir(PathFinder.getDefaultLocalRepositoryDir(false));
	}
}
