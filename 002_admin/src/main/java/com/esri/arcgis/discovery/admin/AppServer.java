/*
 * Abstract base for the application-server back end the admin layer drives: port assignment,
 * configuration, security, cluster joining, start and stop, service deploy and undeploy, status
 * and statistics queries, and request forwarding. The nested AppServerHolder picks one instance.
 * It chooses GeronimoAppServer only when the site is ready and the config store's app-server info
 * matches a stored name, ignoring case. In every other case, including any exception, it chooses
 * RediscoveryAppServer. getInstance and isAppServerGeronimo read the holder's static state, and
 * initialize reruns the choice, replacing both values.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.rediscovery.actors.RediscoveryAppServer;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.AppServerUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AppServer {

	/**
	 * Class-name constants for subclasses, filled in by the static block at the end of this class.
	 */
	protected static final String CLASS_GENERIC_SERVER_BEAN;
	protected static final String CLASS_GP_SERVER_BEAN;
	protected static final String CLASS_GP_SERVER_SYNC_BEAN;
	protected static final String CLASS_GP_JOB_EXECUTOR_MDB;
	protected static final String CLASS_GP_JOB_EXECUTOR_SINGLETON;
	
	/**
	 * Created once in the static block and shared, being static, across every subclass instance.
	 */
	protected static Object lock;
	/**
	 * Set to null in the static block. getInstance returns the holder's INSTANCE, not this field.
	 */
	protected static AppServer appServer;
	/**
	 * Three entries. Index 0 is compared with a service's type, and indexes 1 and 2 are the class
	 * names returned for a match and a non-match.
	 */
	private static final String[] serviceClassNames;
	
	/**
	 * volatile so that a value written by one thread is seen by other threads without locking.
	 */
	public volatile boolean runningInTestMode = false;

	/**
	 * Keeps the chosen back end and whether it is Geronimo. Its static block runs init on first
	 * access, and AppServer.initialize runs init again.
	 */
	public static class AppServerHolder {
		protected static AppServer INSTANCE;
		protected static boolean isAppServerGeronimo;
		/**
		 * Compared, ignoring letter case, with the app-server info read from the configuration
		 * store.
		 */
		private static final String geronimoServerName = decodeHolderString("");
        private static Logger logger;
		
        static {
        	INSTANCE = null;
        	isAppServerGeronimo = false;
        	// The logger is built before init runs because init's catch block logs through it.
        	// With the order reversed, a failure during the first selection would reach a null
        	// logger.
        	logger = LoggerFactory.getAdminLogger(
                    PathFinder.getDefaultLogHomeDir(),
                    PathFinder.getEtcDir(false),
                    PathFinder.getDefaultStatsDir());
        	AppServerHolder.init();
        }

        // Undoes the XOR masking of a stored string constant.
        private static String decodeHolderString(String encoded) {
        	char[] chars = encoded.toCharArray();
        	int i = 0;
        	while (i < chars.length) {
        		int mask;
        		// Uses the same period-five position cycle as the outer class's decodeString, but
        		// with its own mask values.
        		switch (i % 5) {
        		case 0:
        			mask = 33;
        			break;
        		case 1:
        			mask = 5;
        			break;
        		case 2:
        			mask = 79;
        			break;
        		case 3:
        			mask = 104;
        			break;
        		default:
        			mask = 125;
        			break;
        		}
        		chars[i] = (char) (chars[i] ^ mask);
        		i++;
        	}
        	return new String(chars).intern();
        }

        /**
         * Every path sets INSTANCE and isAppServerGeronimo together, so the flag always matches
         * the type of the chosen instance.
         */
        public static void init() {
        	String appServerInfo;
            try {
            	SiteManager siteManager = SiteManager.getInstance();
				boolean isSiteReady = siteManager.isSiteReady();
				// Until the site is ready, the configuration store is not read at all.
				if(!isSiteReady) {
					INSTANCE = new RediscoveryAppServer();
					isAppServerGeronimo = false;
					return;
				}
				appServerInfo = AppServerUtil.getAppServerInfoFromConfigStore();
				// isBlank covers null, empty and whitespace-only info.
				if (StringUtils.isBlank(appServerInfo)) {
					INSTANCE = new RediscoveryAppServer();
					isAppServerGeronimo = false;
					return;
				}
				// Only a match that ignores case selects Geronimo. Any other non-blank value falls
				// through to the rediscovery default below.
				if (appServerInfo.equalsIgnoreCase(geronimoServerName)) {
					INSTANCE = new GeronimoAppServer();
					isAppServerGeronimo = true;
					return;
				}
				INSTANCE = new RediscoveryAppServer();
				isAppServerGeronimo = false;
            }
            catch (Exception error) {
            	// Any exception from the steps above is logged at debug level and replaced by the
            	// rediscovery fallback, so it does not reach the caller of init.
            	logger.debug(error);
            	INSTANCE = new RediscoveryAppServer();
            	isAppServerGeronimo = false;
            }
        }
    }

	/**
	 * The first call touches AppServerHolder, which triggers its static block, so the initial
	 * selection happens here if it has not already.
	 */
	public static AppServer getInstance() throws Exception {
		return AppServerHolder.INSTANCE;
    }
	
	public static boolean isAppServerGeronimo() {
		return AppServerHolder.isAppServerGeronimo;
    }
	
	/**
	 * Reruns the selection and replaces both holder fields. Objects obtained earlier from
	 * getInstance still refer to the previous instance.
	 */
	public static void initialize()
	{
		AppServerHolder.init();
	}
	
	/**
	 * The operations every back end must implement. What a result means, such as the int from
	 * isServiceStarted, is defined by each subclass.
	 */
	public abstract Set<String> getAllPortNames();
	public abstract Map<String, Integer> assignPorts(Map<String, Integer> systemAssignedPorts, int adjustmentToHttpsPort, int unregisterPortOffset) 
			throws Exception ;
	public abstract void configure(ServerMachineConfig machineConfig, String appServerUser,
			String appServerPrivateEncodedKey) throws Exception ;
	public abstract void setupSecurity(String appServerUser, String appServerPrivateEncodedKey)
			throws Exception ;
	public abstract Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machineConfigs)
			throws Exception;
	public abstract void joinCluster(Cluster cluster, ServerMachineConfig[] startedMachineConfigs,
			String appServerUser, String appServerPrivateEncodedKey) throws Exception ;
	public abstract void delete(String appServerUser, String appServerPrivateEncodedKey) throws Exception ;
	public abstract void start(String appServerUser, String appServerPrivateEncodedKey, long timeout)
			throws Exception ;
	public abstract void stop(String appServerUser, String appServerPrivateEncodedKey, long timeout)
			throws Exception ;
	public abstract boolean isStarted(String appServerUser, String appServerPrivateEncodedKey)
			throws Exception ;
	public abstract boolean isStartedOnMachine(String appServerUser, String appServerPrivateEncodedKey,
			ServerMachineConfig machineConfig) throws Exception ;
	public abstract byte[] createServiceArchive(String appServerUser, Service service) throws Exception ;
	public abstract void deployService(String appServerUser, String appServerPrivateEncodedKey, String serviceName,
			InputStream in, boolean overwrite) throws Exception ;
	public abstract void undeployService(String appServerUser, String appServerPrivateEncodedKey, String serviceName)
			throws Exception ;
	public abstract int isServiceStarted(String appServerUser, String appServerPrivateEncodedKey, String serviceDir,
			String serviceName, String serviceType) throws Exception ;
	public abstract int isServiceStartedOnMachine(String appServerUser, String appServerPrivateEncodedKey,
			String serviceDir, String serviceName, String serviceType, ServerMachineConfig nodeConfig)
			throws Exception ;
	public abstract ServiceStatInfo getServiceStats(String appServerUser, String appServerPrivateEncodedKey,
			String serviceDir, String serviceName, String serviceType) throws Exception ;
	public abstract ServiceStatInfo getServiceStatsOnMachine(String appServerUser, String appServerPrivateEncodedKey,
			String serviceDir, String serviceName, String serviceType, ServerMachineConfig machineConfig)
			throws Exception ;
	public abstract void cleanAllServices(String appServerUser, String appServerPrivateEncodedKey) throws Exception ;
	public abstract Response handleRequest(String requestURL, String appServerUser,
			String appServerPrivateEncodedKey, Request agsRequest) throws Exception ;
	public abstract Response handleRequestNoWait(String requestURL, String appServerUser,
			String appServerPrivateEncodedKey, Request agsRequest) throws Exception ;
	public abstract Response handleCatalogRequest(Request agsRequest) throws Exception ;
	public abstract void initializeAllServices() throws Exception;
	
	protected static String getClassNameForServiceType(Service service) {
		// Rejects a null service before getType is called on it.
		Args.checkForNull(new Object[] {
			service
		});
		// A type equal to entry 0, ignoring case, gets entry 1. Every other type gets entry 2.
		if (service.getType().equalsIgnoreCase(
				serviceClassNames[0]))
			return serviceClassNames[1];
		else
			return serviceClassNames[2];
	}

	// Undoes the XOR masking of a stored string constant.
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			// The same position-based cycle as the holder's routine, with this class's own five
			// masks.
			switch (i % 5) {
			case 0:
				mask = 79;
				break;
			case 1:
				mask = 13;
				break;
			case 2:
				mask = 4;
				break;
			case 3:
				mask = 98;
				break;
			default:
				mask = 76;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
	
	static {
		CLASS_GENERIC_SERVER_BEAN = decodeString("");
		CLASS_GP_JOB_EXECUTOR_MDB = decodeString("");
		CLASS_GP_SERVER_SYNC_BEAN = decodeString("");
		CLASS_GP_JOB_EXECUTOR_SINGLETON = decodeString("");
		CLASS_GP_SERVER_BEAN = decodeString("");
		lock = new Object();
		appServer = null;
		serviceClassNames = (new String[] {
			decodeString(""), decodeString(""), decodeString("")
		});
	}
}
