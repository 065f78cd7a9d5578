package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentMessages;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

/**
 * VerifyMachineRegistrationObserver verifies current machine's information 
 * that is maintained in the site configuration store, and disconnects the node
 * from the site if the machine is not found there.
 *
 */
public class VerifyMachineRegistrationObserver implements NodeAgentObserver {
	
	/** Current logger. */
	private Logger logger;
	
	/** Specifies if node is disconnected from site. */
	private boolean disconnected = false;

	private static final String[] strings;

	static {
		strings = new String[] { decode(""), decode("") };
	}

	/** Reverses the XOR masking of the string constants. */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 24;
					break;
				case 1:
					mask = 55;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 27;
					break;
				default:
					mask = 47;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public VerifyMachineRegistrationObserver() {
		super();
	}

	/**
	 * Returns plugin name.
	 */
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Stores the NodeAgent logger.
	 * @param parms - NodeAgent plugin parameters.
	 * @param context - NodeAgent context.
	 */
	public void load(Map<String, String> parms, NodeAgentContext context) throws NodeAgentException {
		logger = context.getLogger();
	}

	public void install() throws NodeAgentException {
	}

	/**
	 * If the current machine name is not registered in the ArcGIS Server site configuration,
	 * the node is disconnected from the site. Otherwise nothing is done.
	 * A failure during verification stops the startup unless running on AWS.
	 * @see com.esri.arcgis.discovery.admin.plugins.VerifyMachineRegistrationObserver#verifyMachineRegistration()
	 */
	public boolean beforeStart() throws NodeAgentException {
		try {
			// Verify machine registration in the configuration store before starting the server
			if (verifyMachineRegistration()) {
				disconnected = true;
				logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, new String[] { NodeAgentMessages.VMRO_DISCONNECTING_FROM_SITE.message()});
				SiteManager.getInstance().disconnectFromSite();
			}
		} catch (Exception ex) {
			if (!NodeAgentContext.isRunningOnAWS()) {
				StartupLogger.error(strings[0], ex);
				throw new NodeAgentException(ex);
			}
		}
		
		return true;
	}

	
	/**
	 * Logs message that machine is disconnected if this is the case.
	 */
	public void afterStart() throws NodeAgentException {
		if (disconnected) {
			logger.log(Level.WARNING, NodeAgentLogCode.MACHINE_DISCONNECTED.params(this.resolveMachineName()), 
					new String[0]);
		}
	}
	
	/**
	 * Implemented to be no-op.
	 */
	public void beforeStop() throws NodeAgentException {
	}

	/**
	 * Implemented to be no-op.
	 */
	public void afterStop() throws NodeAgentException {
	}

	/**
	 * Implemented to be no-op.
	 */
	public void beforeUninstall() throws NodeAgentException {
	}

	/**
	 * Implemented to be no-op.
	 */
	public void afterUninstall() throws NodeAgentException {
	}

	/**
	 * Implemented to be no-op.
	 */
	public void upgrade() throws NodeAgentException {
	}
	
	
	/* Resolves machine name for the message log in afterStart() */
	private String resolveMachineName() {
		String machineName = null;
		
		try {
			ServerMachineConfig config = ServerMachineConfigurator.getServerMachineConfig();
			machineName = (config != null) ? config.getMachineName() : AGSIPUtil.getFQLocalHost();
		} catch (AdminException ex) {
			try {
				machineName = AGSIPUtil.getFQLocalHost();
			} catch (Exception ex2) {
				machineName = strings[1];
			}
		}
		
		return machineName;
	}
	

	
	private static final int MAX_RETRIES = 5;
	
	/**
	 * Verify current machine's information in site configuration, and mark machine as disconnected
	 * if current machine name is not found in site configuration.
	 * @throws Exception - throws exception if something went wrong.
	 */
	private boolean verifyMachineRegistration() throws Exception {
		boolean disconnected = false;
		int count = 0;
		boolean retry = false;
		
		do {
			if (ConfigStoreFactory.isConnected()) {
				ConfigStore store = ConfigStoreFactory.getConfigStore();
				ServerMachineConfig machine = ServerMachineConfigurator.getServerMachineConfig();
				
				if (null == machine) {
					// Try it again
					logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, 
							new String[] {NodeAgentMessages.VMRO_UNABLE_TO_GET_MACHINE_NAME_FROM_MACHINE_CONFIG_RETRYING.message()});
					retry = true;
					Thread.sleep(5000);
					continue;
				}
				
				if (null == store.getServerMachine(machine.getMachineName())) {
					logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, 
							new String[] {NodeAgentMessages.VMRO_UNABLE_TO_GET_MACHINE_INFO_FROM_CONFIG_STORE_RETRYING.getMessage(machine.getMachineName())});
					retry = true;
					Thread.sleep(5000);
					continue;
				}
				
				logger.log(Level.INFO, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, 
						new String[] {NodeAgentMessages.VMRO_VERIFIED_MACHINE_INFO.getMessage(machine.getMachineName())});
				return false;
			}
		} while (++count <= MAX_RETRIES);
		
		// Machine is disconnected from site only if retries were unsuccessful
		if (retry) {
			logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, 
					new String[] {NodeAgentMessages.VMRO_UNABLE_TO_VERIFY_CURRENT_MACHINE_INFO_AFTER_RETRIES.message()});
			disconnected = true;
		}
		
		return disconnected;
	}
}
