package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.SecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProviderFactory;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.services.ads.ServiceManagerImpl;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryCleaner;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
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
	/** Control flags; they stay false. */
	public static boolean G;
	public static boolean flowToggle;
	public static boolean toggleFlag;
	/** How long a site-wide workflow waits for the site's lock, in milliseconds. */
	public static long _maxLockWaitTime = 5 * 60 * 1000L;
	public static boolean stateFlag = false;

	private final ConfigStore configStore;
	private final ServerMachineManager serverMachineManager;
	private final SystemManager systemManager;
	private final ServiceManager serviceManager;
	private final ClusterManager clusterManager;
	private final DataspaceManager dataspaceManager;
	private final UploadsManager uploadsManager;
	private final PermissionManager permissionManager;
	private TokenManager adminTokenManager;

	private SiteManager(ConfigStore configStore) {
		this.configStore = configStore;
		this.serverMachineManager = new ServerMachineManager(configStore);
		this.systemManager = new SystemManager(configStore);
		this.serviceManager = new ServiceManager(configStore);
		this.clusterManager = new ClusterManager(configStore);
		this.dataspaceManager = new DataspaceManager();
		this.uploadsManager = new UploadsManager(configStore);
		this.permissionManager = new PermissionManager(configStore);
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
		return openSite(conn, true);
	}

	/** Connects to the store that the connection names, creates the site there if asked and it holds none, and makes it the open site. */
	public static synchronized SiteManager openSite(ConfigStoreConnection conn, boolean create) throws Exception {
		SiteManager site = new SiteManager(ConfigStoreFactory.getConfigStore(conn, true));
		if (create && !site.isSiteConfigured()) {
			Map<String, String> tokenManagerProps = new HashMap<String, String>();
			tokenManagerProps.put(AGSTokenManager.KEY_PROPERTY, new Cryptographer().encrypt(UUID.randomUUID().toString()));
			site.configStore.putTokenManagerProperties(tokenManagerProps);
			site.configStore.putSiteKey(UUID.randomUUID().toString());
			site.systemManager.createServerDirectories();
		}
		AsyncJobsManager.getInstance().initialize(site.configStore, site);
		PlatformServicesManager.getInstance().initialize(site.configStore, site);
		MetricManager.getInstance().initialize(site.configStore, site);
		LicenseManager.getInstance().start();
		instance = site;
		ServerDirectoryCleaner.start();
		RelationalDatastoreTypeResourceManager.getInstance().initialize(site.configStore, site);
		ServiceManagerImpl.getInstance().initialize(site.configStore);
		ServiceManagementProviderFactory.getInstance().initialize(site.configStore, site);
		KmlContentManager.getInstance().initialize(site.configStore);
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

	public ClusterManager getClusterManager() {
		return clusterManager;
	}

	public DataspaceManager getDataspaceManager() {
		return dataspaceManager;
	}

	public RelationalDatastoreTypeResourceManager getRelationalDatastoreTypeManager() {
		return RelationalDatastoreTypeResourceManager.getInstance();
	}

	public UploadsManager getUploadsManager() {
		return uploadsManager;
	}

	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	public SecurityManager getSecurityManager() {
		return new SecurityManager(configStore.getSecurityConfig());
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

	/** Reloads what the site's managers hold from the store. */
	public void reinitialize() {
		AsyncJobsManager.getInstance().refresh(configStore);
		RelationalDatastoreTypeResourceManager.getInstance().refresh(configStore);
		PlatformServicesManager.getInstance().refresh(configStore);
		MetricManager.getInstance().refresh(configStore);
	}

	/** Leaves the site: this machine's connection to the store is removed and no site is open. */
	public void disconnectFromSite() throws Exception {
		ConfigStoreFactory.deleteConfigStoreConnection();
		synchronized (SiteManager.class) {
			instance = null;
		}
	}

	public boolean isSiteReadOnly() {
		return SiteMode.SITE_MODE.READ_ONLY.name().equals(configStore.getSiteMode());
	}

	/** Records the site's mode; the machines read it from the store. */
	public void writeSiteModeToConfigStore(SiteMode.SITE_MODE mode, boolean notifyMachines) {
		configStore.putSiteMode(mode.name());
	}
}
