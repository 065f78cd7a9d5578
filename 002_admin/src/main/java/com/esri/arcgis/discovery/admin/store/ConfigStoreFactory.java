package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

/**
 * Factory class for creating objects of type {@link ConfigStore}
 *
 */
public class ConfigStoreFactory
{
    public final static String CONFIG_STORE_CONN_FILE = "";
    public static final String CONFIG_STORE_CONN_FILE_UPGRADE = "";

    public static boolean storeReady = false;

    private static final String[] configFileNames =
            new String[]{decode(""), //0
                         decode(""), //1
                         decode(""), //2
                         decode(""), //3
                         decode(""), //4
                         decode(""), //5
                         decode(""), //6
                         decode("")  //7
            };

    // Restores an encoded file name by XOR-ing each char with a repeating 5-value key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static boolean isConnected()
    {
        boolean isConnected = false;
        try
        {
            File configFile = new File(PathFinder.getEtcDir(true) + File.separator + configFileNames[2]);
            if (!configFileNames[2].isEmpty() && configFile.exists())
                isConnected = true;
        }
        catch (Exception e)
        {
            isConnected = false;
        }
        return isConnected;
    }

    public static boolean isUpgradeRequired()
    {
        boolean retVal = false;
        try
        {
            File configFile = new File(PathFinder.getEtcDir(true) + File.separator + configFileNames[4]);
            if (configFile.exists())
                retVal = true;
        }
        catch (Exception e)
        {
            retVal = false;
        }
        return retVal;
    }
    /**
     * Get a default {@link ConfigStoreConnection} object that points to the Config Store
     * created at a default location for the default FileSystem collector/publisher.
     *
     * @param createDirs If true, the folders required for the Config Store doesnt exist,
     * they will be created.
     * @return {@link ConfigStoreConnection} A ConfigStoreConnection object for the Config
     * Store to be used by the FileSystem collector/publisher.
     * @throws Exception Exception thrown if there is an error while creating the default
     * Config Store if createDirs is set to true.
     */
    public static ConfigStoreConnection getDefaultConnection(boolean createDirs) throws Exception
    {
        // The folder and file required for the config store connection is handled by the called
        // to the method getDefaultConfigStoreDir().
        String connStr = PathFinder.getDefaultConfigStoreDir(createDirs);

        File configStoreDir = new File(connStr);

        ConfigStoreConnection connection = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        connection.setConfigStoreClass(FSConfigPersistence.class.getName());
        connection.setConnectionString(connStr);

        return connection;
    }

    /**
     * <p>Creates a default connection for the ConfigStore tht points to a location on the
     * local file system.</p>
     * @throws Exception Exception thrown if there is an error while creating the default
     * Config Store.
     */
    public static void createDefaultConnection() throws Exception
    {
        ConfigStoreConnection csc = getDefaultConnection(true);
        writeConfigStoreConnection(csc);
    }

    public static ConfigStoreConnection getConfigStoreConnection() throws Exception
    {
        return new ConfigStoreConnection(PathFinder.getEtcDir(true) + File.separator + configFileNames[7]);
    }

    public static ConfigStoreConnection getConfigStoreConnectionForUpgrade() throws Exception
    {
        return new ConfigStoreConnection(PathFinder.getEtcDir(true) + File.separator + configFileNames[3]);
    }

    public static String getLocalRepositoryPath() throws Exception
    {
        return getConfigStoreConnection().getLocalRepositoryPath();
    }

    public static String getLocalInputDirPath() throws Exception
    {
        return getConfigStoreConnection().getLocalInputDirPath();
    }

    public static String getLocalServerDirPath() throws Exception
    {
        return getConfigStoreConnection().getLocalServerDirPath();
    }

    public static String getLocalTempDirPath() throws Exception
    {
        return getConfigStoreConnection().getLocalTempDirPath();
    }

    public static void deleteConfigStoreConnection() throws Exception
    {
        String connFilePath = PathFinder.getEtcDir(true) + File.separator + configFileNames[1];
        File connFile = new File(connFilePath);

        if (!connFile.exists())
            return;

        // Delete the existing file.
        boolean deleted = connFile.delete();
        if (!deleted)
        {
            throw new Exception(
                AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR.params(
                    connFilePath).message());
        }
    }

    public static void deleteConfigStoreConnectionForUpgrade() throws Exception
    {
        String connFilePath =
            PathFinder.getEtcDir(true) + File.separator + configFileNames[5];
        File connFile = new File(connFilePath);

        if (!connFile.exists())
            return;

        // Delete the existing file.
        boolean deleted = connFile.delete();
        if (!deleted)
        {
            throw new Exception(
                AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR.params(
                    connFilePath).message());
        }
    }

    /**
     * <p>Write out the connection string of a ConfigStore in the admin config file. The
     * connection string tells us where the ConfigStore is located.</p>
     *
     * @param storeConn {@link ConfigStoreConnection}The connection string to the Config Store created
     * @throws Exception Exception thrown if there is an error while updating the config file.
     */
    public static void writeConfigStoreConnection(ConfigStoreConnection storeConn)
            throws Exception
    {
        Args.checkForNull(new Object[]{storeConn});

        storeConn.writeToFile(
            PathFinder.getEtcDir(true) + File.separator + configFileNames[6]);
    }

    public static void writeConfigStoreConnectionForUpgrade(ConfigStoreConnection storeConn)
            throws Exception
    {
        Args.checkForNull(new Object[]{storeConn});

        storeConn.writeToFile(
            PathFinder.getEtcDir(true) + File.separator + configFileNames[0]);
    }

    public static ConfigStore validate(ConfigStoreConnection storeConn) throws Exception
    {
        return validate(storeConn, true);
    }

    public static ConfigStore validate(ConfigStoreConnection storeConn, boolean connect)
            throws Exception
    {
        ConfigStore store = new ServerConfigStore();

        try
        {
            // Validate the Config Store.
            store.validate(storeConn);

            if (connect)
                store.connect(storeConn);

            return store;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    public static void validateWithoutSiteStamp(ConfigStoreConnection storeConn) throws Exception
    {
        ConfigStore store = new ServerConfigStore();
        store.validateWithoutSiteStamp(storeConn);
    }


    /**
     * <p>Get a connection to the ConfigStore for the server.</p>
     *
     * @return ConfigStore A connection to the ConfigStore.
     * @throws Exception Exception thrown
     * <li>If an existing connection to the ConfigStore for the server couldnt be found.</li>
     * <li>If a valid connection to the ConfigStore couldnt be established.</li>
     *
     */
    public static ConfigStore getConfigStore() throws Exception
    {
        return getConfigStoreEx(true);
    }

    /**
     * <p>Get the ConfigStore for the server, connecting to it if requested.</p>
     *
     * @param doConnect If true, the ConfigStore is connected before it is returned.
     * @return ConfigStore The ConfigStore for the server.
     * @throws Exception Exception thrown
     * <li>If an existing connection to the ConfigStore for the server couldnt be found.</li>
     * <li>If a valid connection to the ConfigStore couldnt be established.</li>
     *
     */
    public static ConfigStore getConfigStoreEx(boolean doConnect) throws Exception
    {
        ConfigStoreConnection connection = getConfigStoreConnection();
        ConfigStore store = new ServerConfigStore();
        try
        {
            if (doConnect)
                store.connect(connection);

            return store;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    public static ConfigStore getConfigStore(ConfigStoreConnection conn, boolean connect)
            throws Exception
    {
        return getConfigStore(conn, connect, true);
    }

    public static ConfigStore getConfigStore(ConfigStoreConnection conn, boolean connect,
                                             boolean isCacheMode) throws Exception
    {
        ConfigStore store = new ServerConfigStore();
        try
        {
            if (connect)
                store.connect(conn, isCacheMode);
        }
        catch (Exception e)
        {
            throw e;
        }
        return store;
    }
}
