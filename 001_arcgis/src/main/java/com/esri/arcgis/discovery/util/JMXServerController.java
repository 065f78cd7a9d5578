package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * This class manages an RMI registry and a JMX ConnectorServer. It can be used to start/stop a connectorServer and to
 * obtain connectors to it.
 * 
 * The ports are read from the RMI properties of the etc dir. If the connector server port is not available, the next
 * available one is used and written back to the RMI properties.
 */
public class JMXServerController {
    private static final String baseLabel = decode("");
    private static final int defaultServerPort = 6099;
    private static final int defaultPortalPort = 7099;
    private static int                                 port = 0;
    private Registry               registry        = null;
    private JMXConnectorServer     connectorServer = null;
    private static final Map<String, JMXConnector> connectorCache          = new ConcurrentHashMap<>();
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    /*
     * Strings are stored XOR-encoded and decoded when the class is loaded.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Starts a JMX connector server which hosts the Mbeans. Also takes care of starting and maintaining the Java RMI
     * registry if the same is not running.
     * 
     * @param etcDir
     *            -full path to the etc dir which specifies where all the configuration files to be stored for a
     *            particular Admin API server.
     * @param type
     *            Specifies whether this method is invoked from the ArcGIS server or portal API server.
     * @throws RuntimeException
     *             - if a connector server can not be started
     */
    public void start(String etcDir, LogServiceType type) {
        try {
            port = resolvePort(etcDir, type);
            ensureRegistry(port);
            JMXServiceURL url = getServiceURL(etcDir);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Map<String, Object> env = new HashMap<>();
            env.put(strings[0], new AGSAuthenticator(true, etcDir));
            connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
            connectorServer.start();
        } catch (Exception e) {
            throw new RuntimeException(strings[1], e);
        }
    }

    /**
     * Stops the JMX connector server and the RMI registry that start created.
     * 
     * @throws Exception
     */
    public void stop() throws Exception {
        try {
            if (connectorServer != null) {
                connectorServer.stop();
            }
            if (registry != null) {
                try {
                    UnicastRemoteObject.unexportObject(registry, true);
                } catch (NoSuchObjectException e) {
                    // a registry found running, not created here, stays
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Creates the LogService.
     */
    public void createLogService(LogConfig logConfig, String logConfigFilePath, String defaultLogHomeDir,
            String defaultStatsDir, LogServiceType type) throws Exception {
        LogServiceLoader.createLogService(logConfig, logConfigFilePath, defaultLogHomeDir, defaultStatsDir,
                IPUtil.getFQLocalHost(), type);
    }

    /*
     * Destroys the LogService
     */
    public void destroyLogService(String etcDir) throws Exception {
        LogServiceLoader.destroyLogService(etcDir);
    }

    /**
     * Obtains a connection to the connector server configured in the default etc dir. The
     * {@linkplain AGSAuthenticator} is used to pass the credentials to the server.
     * 
     * @return a valid JMXConnector or {@code null}
     */
    public static JMXConnector getJMXConnector() {
        try {
            JMXServiceURL url = getDefaultServiceURL();
            Map<String, Object> props = new HashMap<>();
            props.put(strings[5],
                    new AGSAuthenticator(false, PathFinder.getEtcDir(false)).getCredentials());
            props.put(strings[6], new Long(10000));
            return JMXConnectorFactory.connect(url, props);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Caches and passes back a JMXConnector for each etc dir
     * 
     * @return a valid JMXConnector or {@code null}
     */
    public static synchronized JMXConnector getJMXConnector(String etcDir) {
        try {
            if (connectorCache.containsKey(etcDir)) {
                JMXConnector connector = connectorCache.get(etcDir);
                try {
                    // Checks for sanity
                    String s = connector.getConnectionId();
                    if (s != null)
                        return connector;
                } catch (Exception e) {
                    // Swallow the Exception as there is a sanity issue with
                    // the connector. Double check and remove it from the
                    // cache.
                    try {
                        connector.close();
                    } catch (IOException ioe) {
                    }
                    connectorCache.remove(etcDir);
                }
            }
            JMXServiceURL url = getServiceURL(etcDir);
            Map<String, Object> props = new HashMap<>();
            props.put(strings[12], new AGSAuthenticator(false, etcDir).getCredentials());
            props.put(strings[13], new Long(10000));
            JMXConnector connector = JMXConnectorFactory.connect(url, props);
            connectorCache.put(etcDir, connector);
            return connector;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the default Service URL. This URL provides information to connect to the RMI registry of the default
     * etc dir
     * 
     * @return Service URL
     * @throws Exception
     */
    private static JMXServiceURL getDefaultServiceURL() throws Exception {
        return new JMXServiceURL(strings[7]
                + getPortFromRMIProperties(PathFinder.getEtcDir(false)) + strings[8]);
    }

    /**
     * Returns the Service URL. This URL provides information to connect to the RMI registry hosting the service
     * 
     * @return Service URL
     * @throws Exception
     */
    private static JMXServiceURL getServiceURL(String etcDir) throws Exception {
        return new JMXServiceURL(
                strings[14] + getPortFromRMIProperties(etcDir) + strings[15]);
    }

    /**
     * Returns the port associated with the RMI configuration
     * 
     * @return port
     * @throws Exception
     */
    private static int getPortFromRMIProperties(String etcDir) throws Exception {
        Properties props = RMIUtil.readRMIProperties(etcDir);
        try {
            if (props.containsKey(strings[2])) {
                String s = props.getProperty(strings[3]);
                return new Integer(s);
            }
        } catch (Exception e) {
            throw e;
        }
        throw new Exception(strings[4]);
    }

    /**
     * Locates the RMI registry on the given port, creating it if it is not running
     * 
     * @throws Exception
     */
    private void ensureRegistry(int port) throws Exception {
        try {
            registry = LocateRegistry.getRegistry(port);
            // This will throw an exception if the registry is not running
            registry.list();
        } catch (RemoteException e) {
            registry = LocateRegistry.createRegistry(port);
        }
    }

    /**
     * Determines the connector server port: the configured one, else the default for the type, moved on to the next
     * available port. A port that was not configured as used is written back to the RMI properties.
     * 
     * @return port
     * @throws Exception
     */
    private static int resolvePort(String etcDir, LogServiceType type) throws Exception {
        boolean writeToConfig = false;
        Properties props = RMIUtil.readRMIProperties(etcDir);
        try {
            if (props.containsKey(strings[10])) {
                String s = props.getProperty(strings[9]);
                port = new Integer(s);
            } else {
                if (type == LogServiceType.SERVER) {
                    port = defaultServerPort;
                } else if (type == LogServiceType.PORTAL) {
                    port = defaultPortalPort;
                }
                writeToConfig = true;
            }
            while (!IPUtil.isPortAvailable(port)) {
                port++;
                writeToConfig = true;
            }
            if (writeToConfig) {
                RMIUtil.writePortToRMIProperties(
                        strings[11], port, etcDir);
            }
        } catch (Exception e) {
            throw e;
        }
        return port;
    }
}
