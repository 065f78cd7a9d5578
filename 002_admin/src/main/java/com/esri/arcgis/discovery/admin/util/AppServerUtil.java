/*
 * Records and reads the application server mode in two places: a small JSON file under the local
 * etc directory, and the deployment config held by the system manager.
 * saveAppServerInfoInConfigStore picks the mode from the store's deployment config and a system
 * property, then writes it back through the system manager. The local-machine methods write, read
 * or delete the JSON file. Failures are logged at debug level and then either swallowed or
 * rethrown as AdminException with a configure or get code.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AppServerUtil
{

    public static final String APP_SERVER = "";
    public static final String APP_SERVER_OPTIMIZED = "";//NOI18N
    public static final String APP_SERVER_LEGACY = "";//NOI18N

    private static final String appServerStoreKey;
    /**
     * Indexed values used across methods as file names under the etc directory, JSON field names,
     * the property name, and mode values. The index chosen in each method decides which role a
     * value plays.
     */
    private static final String keys[];
    
    private static Logger logger;

    static
    {
	appServerStoreKey = "";//NOI18N

	keys = new String[12];
	keys[0] = "";
	keys[1] = "";
	keys[2] = "";
	keys[3] = "";
	keys[4] = "";
	keys[5] = "";
	keys[6] = "";
	keys[7] = "";
	keys[8] = "";
	keys[9] = "";
	keys[10] = "";
	keys[11] = "";

	// Built at class load from PathFinder directories; if any of those calls throws, the class
	// fails to initialize.
	logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    }

    public static void deleteAppServerInfoLocalMachine()
    {
	try
	{
	    String path = PathFinder.getEtcDir(false) + File.separator + keys[11];
	    if (StringUtils.isBlank(path))
	    {
		return;
	    }

	    File file = new File(path);
	    if (file.exists())
	    {
		// The delete result is ignored, and any exception is swallowed after debug logging, so
		// callers never learn whether removal happened.
		file.delete();
	    }
	}
	catch (Exception x)
	{
	    logger.debug(x);
	}
    }

    public static void saveAppServerInfoLocalMachine() throws AdminException
    {
	try
	{
	    ConfigStore store = ConfigStoreFactory.getConfigStore();
	    // Without a config store there is nothing to record, so the method returns without writing
	    // or throwing.
	    if (store == null)
	    {
		return;
	    }

	    SystemManager sysMgr = SiteManager.getInstance().getSystemManager();
	    DeploymentConfig depConfig = sysMgr.getDeploymentConfig();

	    if (depConfig == null)
	    {
		return;
	    }

	    // The value comes from the system manager's deployment config, not from the store object
	    // fetched above.
	    String value = depConfig.getAppServer();
	    String path = PathFinder.getEtcDir(false) + File.separator + keys[9];

	    if (StringUtils.isBlank(path))
	    {
		return;
	    }

	    JSONObject json = new JSONObject();
	    json.put(keys[10], value);
	    FileUtil.writeStringToFile(path, json.toString(), true);

	}
	catch (Exception x)
	{
	    logger.debug(x);
	    // Any failure, including a write error, surfaces only as this configure code; the cause is
	    // kept at debug level.
	    throw new AdminException(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
	}

    }

    public static void saveAppServerInfoInConfigStore() throws AdminException
    {
	// Copies the shared AdminTokenUtil flag, so setting it for tokens also steers the mode chosen
	// here.
	boolean warFile = AdminTokenUtil.useDefaultReferer;
	try
	{
	    boolean explode = true;
	    ConfigStore store = ConfigStoreFactory.getConfigStore();
	    SiteManager siteMgr = SiteManager.getInstance();
	    SystemManager sysMgr = siteMgr.getSystemManager();
	    DeploymentConfig depConfig = sysMgr.getDeploymentConfig();

	    if (store == null)
	    {
		return;
	    }

	    DeploymentConfig _config = store.getDeploymentConfig();
	    if (_config != null)
	    {
		// explode stays true when the store holds no deployment config.
		explode = _config.optimizedClusterEnabled();
	    }

	    // The default maybe stored in the config store or not. Consider both the scenarios:
	    String optimizedFlag = null;
	    try
	    {
		SystemProperties sysProps = store.getSystemProperties();
		if (sysProps != null)
		{
		    // If reading the properties throws, the error is dropped and optimizedFlag stays null,
		    // which counts as unset below.
		    optimizedFlag = sysProps.optString(keys[0], ""); //$NON-NLS-1$
		}
	    }
	    catch (Exception x)
	    {
	    }

	    // Trace: explode with the flag unset or equal to keys[1] sets keys[3]. Explode with the
	    // flag equal to keys[2] sets keys[4], then keys[5] when warFile is true. No explode sets
	    // keys[5]. Explode with any other flag value calls no setter.
	    if (explode)
	    {
		// the flag is not set or matches keys[1]
		if (optimizedFlag == null || optimizedFlag.isEmpty() || optimizedFlag.equalsIgnoreCase(keys[1]))
		{
		    depConfig.setAppServer(keys[3]);
		    if (warFile)
		    {
			if (optimizedFlag != null && optimizedFlag.equalsIgnoreCase(keys[2]))
			{
			    depConfig.setAppServer(keys[4]);
			    depConfig.setAppServer(keys[5]);
			}
		    }
		}
		else if (optimizedFlag != null && optimizedFlag.equalsIgnoreCase(keys[2]))
		{

		    depConfig.setAppServer(keys[4]);
		    if (warFile)
		    {
			depConfig.setAppServer(keys[5]);
		    }
		}
	    }
	    else
	    {
		depConfig.setAppServer(keys[5]);
	    }

	    // Written back even when no branch called a setter, so the config is saved unchanged in
	    // that case.
	    sysMgr.setDeploymentConfig(depConfig);
	}
	catch (Exception x)
	{
	    logger.debug(x);
	    throw new AdminException(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
	}
    }

    public static String getAppServerInfoFromConfigStore() throws AdminException
    {
	String appServer = null;
	try
	{
	    ConfigStore store = ConfigStoreFactory.getConfigStore();
	    // A missing store gives a null result rather than an exception.
	    if (store != null)
	    {
		SystemManager sysMgr = SiteManager.getInstance().getSystemManager();
		DeploymentConfig depConfig = sysMgr.getDeploymentConfig();
		if (depConfig != null)
		{
		    appServer = depConfig.getAppServer();
		}
	    }

	    return appServer;
	}
	catch (Exception x)
	{
	    logger.debug(x);
	    throw new AdminException(AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
	}
    }

    public static String getAppServerInfoFromLocalMachine() throws AdminException
    {
	String appServer = null;
	try
	{
	    String path = PathFinder.getEtcDir(false) + File.separator + keys[8];
	    if (StringUtils.isBlank(path))
	    {
		return appServer;
	    }
	    if (new File(path).exists())
	    {
		String str = FileUtil.readFileAsString(path);
		if (!StringUtils.isBlank(str))
		{
		    JSONObject json = new JSONObject(str);
		    appServer = json.optString(keys[6]);
		}
	    }

	    // Still null when the file is absent or holds only blank text, so keys[7] is the default
	    // then.
	    if (appServer == null)
	    {
		appServer = keys[7];
	    }

	    return appServer;
	}
	catch (Exception x)
	{
	    logger.debug(x);
	    throw new AdminException(AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
	}
    }

    public static void reintializeAppServer()
    {
	try
	{
	    // Fetches the singleton before calling initialize; errors are logged at debug and not
	    // passed on, so callers can't tell whether reinitialization happened.
	    AppServer.getInstance();
	    AppServer.initialize();
	}
	catch (Exception x)
	{
	    logger.debug(x);
	}
    }

}
