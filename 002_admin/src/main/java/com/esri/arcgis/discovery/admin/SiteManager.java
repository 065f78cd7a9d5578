package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.SecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The site of this process, over its config store. The node agent opens it with {@link #openSite};
 * the rest of the admin reaches it through {@link #getInstance()}.
 */
public class SiteManager {
	public static boolean flowSwitch = false;
	private static SiteManager instance;

	private final ConfigStore configStore;
	private final ServerMachineManager serverMachineManager;
	private final SystemManager systemManager;
	private final ServiceManager serviceManager;
	private TokenManager adminTokenManager;

	private SiteManager(ConfigStore configStore) {
		this.configStore = configStore;
		this.serverMachineManager = new ServerMachineManager(configStore);
		this.systemManager = new SystemManager(configStore);
		this.serviceManager = new ServiceManager(configStore);
	}

	/** @return the open site, else the site in the store that this machine's connection file names */
	public static synchronized SiteManager getInstance() {
		if (instance == null) {
			try {
				instance = new SiteManager(ConfigStoreFactory.getConfigStore());
			} catch (AdminException e) {
				throw e;
			} catch (Exception e) {
				throw new AdminException(e);
			}
		}
		return instance;
	}

	/** Connects to the store that the connection names, creates the site there if it holds none, and makes it the open site. */
	public static synchronized SiteManager openSite(ConfigStoreConnection conn) throws Exception {
		SiteManager site = new SiteManager(ConfigStoreFactory.getConfigStore(conn, true));
		if (!site.isSiteConfigured()) {
			Map<String, String> tokenManagerProps = new HashMap<String, String>();
			tokenManagerProps.put("key", new Cryptographer().encrypt(UUID.randomUUID().toString()));
			site.configStore.putTokenManagerProperties(tokenManagerProps);
			site.configStore.putSiteKey(UUID.randomUUID().toString());
		}
		AsyncJobsManager.getInstance().initialize(site.configStore, site);
		instance = site;
		return site;
	}

	public boolean isSiteConfigured() {
		return configStore.getSiteKey() != null;
	}

	/** @return true when the site is created and this machine is one of its machines */
	public boolean isSiteReady() {
		try {
			return isSiteConfigured() && serverMachineManager.getServerMachine(IPUtil.getFQLocalHost()) != null;
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	public ConfigStore getConfigStore() {
		return configStore;
	}

	public ServerMachineManager getServerMachineManager() {
		return serverMachineManager;
	}

	public SystemManager getSystemManager() {
		return systemManager;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public SecurityManager getSecurityManager() {
		return new SecurityManager();
	}

	/** @return the token manager that issues the tokens machines of the site present to each other */
	public synchronized TokenManager getAdminTokenManager() {
		if (adminTokenManager == null) {
			try {
				TokenManager tokenManager = new AGSTokenManager();
				tokenManager.initialize(configStore.getTokenManagerProperties(), null, null);
				adminTokenManager = tokenManager;
			} catch (AGSSecurityException e) {
				throw new AdminException(e);
			}
		}
		return adminTokenManager;
	}
}
