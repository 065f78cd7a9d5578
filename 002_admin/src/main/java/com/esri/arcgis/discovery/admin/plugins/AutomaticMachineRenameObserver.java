/*
 * Renames this machine's record in the site when the host's fully qualified name no longer matches
 * the name held in the local machine config. beforeStart checks four things: the config store is
 * connected, a local config exists, the store holds a record under the configured name, and that
 * name differs from the host name ignoring case. If all hold, it deletes the local machine config
 * and renames the record to the current host name. The old name and the renamed flag are kept on
 * the instance so that afterStart, which runs later, can log a warning. Protected getters wrap
 * static calls, which lets a subclass substitute them.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.List;
import java.util.Map;

public class AutomaticMachineRenameObserver implements NodeAgentObserver {
	private Logger logger;
	/**
	 * Set only by beforeStart once a rename has begun, and read by afterStart together with
	 * oldMachineName.
	 */
	private boolean renamed = false;
	private String oldMachineName = null;

	// encoded message texts, decoded once at class load
	private static final String[] strings = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	/**
	 * Each character is XORed with one of five fixed keys, chosen by its index mod 5, so running
	 * the function twice gives back the input; the result is interned.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// For example, index 7 gives 7 % 5 = 2 and takes the third key.
			switch (i % 5) {
			case 0:
				key = 68;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 33;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 52;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public String getName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Only the logger is kept, and the properties are ignored; afterStart needs this logger, so
	 * load must run first.
	 */
	public void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException {
		this.logger = ctx.getLogger();
	}

	public void install() throws NodeAgentException {
	}

	public boolean beforeStart() throws NodeAgentException {
		try {
			if (needsRename()) {
				this.renamed = true;
				// The old name must be read before deleteMachineConfig below removes the config it
				// comes from.
				this.oldMachineName = getServerMachineConfig().getMachineName();
				StartupLogger.sysout(strings[1] + oldMachineName + strings[4] + IPUtil.getFQLocalHost());
				deleteMachineConfig();
				// The host name is looked up again here rather than reused from needsRename.
				getServerMachineManager().renameServerMachine(oldMachineName, IPUtil.getFQLocalHost());
				StartupLogger.sysout(strings[0] + oldMachineName + strings[3] + IPUtil.getFQLocalHost());
			}
		}
		catch (Exception e) {
			StartupLogger.error(strings[2], e);
			// On AWS the error is only logged and startup goes on, even if renamed was already set
			// before the failure.
			if (!NodeAgentContext.isRunningOnAWS()) {
				throw new NodeAgentException(e);
			}
		}
		// Every path that does not throw returns true, including a failed rename on AWS.
		return true;
	}

	public void afterStart() throws NodeAgentException {
		if (renamed) {
			// add a warning and continue
			try {
				logger.log(Level.WARNING, NodeAgentLogCode.MACHINE_NAME_CHANGED.params(oldMachineName, IPUtil.getFQLocalHost()));
			}
			catch (Exception e) {
				// ignore
			}
		}
	}

	public void beforeStop() throws NodeAgentException {
	}

	public void afterStop() throws NodeAgentException {
	}

	public void beforeUninstall() throws NodeAgentException {
	}

	public void afterUninstall() throws NodeAgentException {
	}

	public void upgrade() throws NodeAgentException {
	}

	/*
	 * This method is not called.
	 */
	@SuppressWarnings("unused")
	private boolean isStaleMachineName() throws Exception {
		if (!isConfigStoreConnected()) {
			return false;
		}
		ServerMachineConfig serverMachineConfig = getServerMachineConfig();
		if (serverMachineConfig == null) {
			return false;
		}
		String machineNameFromConfig = serverMachineConfig.getMachineName();
		try {
			if (getServerMachine(machineNameFromConfig) == null) {
				// no record for this machine
				return false;
			}
			else if (IPUtil.isValidNameForLocalHost(machineNameFromConfig)) {
				return false;
			}
			else {
				return true;
			}
		}
		catch (Exception e) {
			throw e;
		}
	}

	/*
	 * Checks whether the machine name stored in the machine config differs
	 * from the fully qualified name of the local host.
	 */
	private boolean needsRename() throws Exception {
		// For example, a config name "Host1.Domain" and a local name "host1.domain" are equal
		// ignoring case, so the result is false and nothing is renamed.
		if (!isConfigStoreConnected()) {
			return false;
		}
		ServerMachineConfig serverMachineConfig = getServerMachineConfig();
		if (serverMachineConfig == null) {
			return false;
		}
		String machineNameFromConfig = serverMachineConfig.getMachineName();
		String localHostFullName = IPUtil.getFQLocalHost();
		try {
			// A missing record means there is nothing in the site to rename, so the method does
			// not report a mismatch.
			if (getServerMachine(machineNameFromConfig) == null) {
				// no record for this machine
				return false;
			}
			else if (localHostFullName.equalsIgnoreCase(machineNameFromConfig)) {
				// host names matches
				return false;
			}
			else {
				return true;
			}
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	protected ServerMachineManager getServerMachineManager() throws AdminException {
		return SiteManager.getInstance().getServerMachineManager();
	}
	
	protected void deleteMachineConfig() throws Exception {
		ServerMachineConfigurator.deleteMachineConfig();
	}

	protected List<String> getAllIPsForLocalHost() throws Exception {
		return IPUtil.getAllIPsForLocalHost();
	}

	protected List<String> getAllNamesForLocalHost() throws Exception {
		return IPUtil.getAllNamesForLocalHost();
	}
	
	/**
	 * Looks the record up in the config store by the configured name; a null result means there is
	 * no record.
	 */
	protected ServerMachine getServerMachine(String machineNameFromConfig) throws Exception {
		return ConfigStoreFactory.getConfigStore().getServerMachine(machineNameFromConfig);
	}
	
	protected ServerMachineConfig getServerMachineConfig() throws AdminException {
		return ServerMachineConfigurator.getServerMachineConfig();
	}
	
	protected boolean isConfigStoreConnected() {
		return ConfigStoreFactory.isConnected();
	}
}
