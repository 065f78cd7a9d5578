/*
 * Generates Spark master configuration files under the runtime configuration directory from string
 * templates assembled when the class loads. The configuration method finds the Spark platform
 * service's address, then writes a file of system-property-driven settings plus SSL keystore
 * settings, and then a second file built from every template in a fixed order. Class loading also
 * picks a listening port from a small range and resolves the Spark data directory from site system
 * properties. Because static fields are initialized in textual order, later templates rely on the
 * logger, directories and port being set up above them.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class SparkConfig {
    private static final String sparkSubDir = unmask(prepare(""));

    /**
     * Shared constants looked up by index throughout the class; each entry is decoded once at
     * class load by passing a fresh char array from prepare to unmask.
     */
    private static final String[] strings = {
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
            unmask(prepare("")), unmask(prepare(""))
    };

    /**
     * Must stay above extraTemplate, because resolveSparkDataDir logs through this logger while
     * the static fields are still being initialized.
     */
    static Logger logger = LoggerFactory.getAdminLogger(
            PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());


    private static final String runtimeDir = PathFinder.getRuntimeDir(false);
    /**
     * Must be initialized before extraTemplate, whose Windows branch in resolveSparkDataDir reads
     * installDir during class loading.
     */
    private static final String installDir =
            unmask(prepare("")) + File.separator + unmask(prepare(""));
    private static final String configDir =
            Paths.get(runtimeDir, unmask(prepare("")), unmask(prepare(""))).toAbsolutePath().toString();
    private static final String serverLibDir =
            PathFinder.getArcGISServerLibDir(false);
    private static final String arcgisLibDir =
            PathFinder.getArcGISLibDir(false);

    /**
     * The configuration file name is picked per operating system when the class loads, so it never
     * changes during a run.
     */
    private static final String configFileName =
            unmask(prepare(OSUtil.isWindows() ? "" : ""));
    private static final String dirPrefix =
            OSUtil.isWindows() ? "" : "";

    private static final String pathDelimiter =
            OSUtil.isWindows() ? "" : "";


    /**
     * Format template for the master environment section; configSparkMaster fills it with an
     * OS-specific constant and the service address.
     */
    private static final String sparkEnvTemplate =
            unmask(prepare("")) + pathDelimiter +
            unmask(prepare("")) +
            unmask(prepare("")) +
            unmask(prepare("")) + pathDelimiter;

    /**
     * Combines the ArcGIS library directory three times and the server library directory once,
     * joined by dirPrefix, into one defaults entry that is completed by String.format with one
     * OS-specific argument.
     */
    private static final String sparkDefaultsTemplate =
            unmask(prepare("")) + pathDelimiter +
            arcgisLibDir + File.separator +
            unmask(prepare("")) + File.separator +
            unmask(prepare("")) + dirPrefix +
            arcgisLibDir + File.separator +
            unmask(prepare("")) + File.separator +
            unmask(prepare("")) + dirPrefix +
            arcgisLibDir + File.separator +
            unmask(prepare("")) + File.separator +
            unmask(prepare("")) + dirPrefix +
            serverLibDir + File.separator +
            unmask(prepare("")) + pathDelimiter;


    /**
     * On Windows the path is rooted in the install directory, on other systems in the runtime
     * directory.
     */
    private static final String templateThree =
            unmask(prepare("")) + pathDelimiter +
                    (OSUtil.isWindows() ? installDir : runtimeDir) + File.separator +
                    unmask(prepare("")) + pathDelimiter;
    private static final String templateTwo =
            unmask(prepare("")) + pathDelimiter +
                    unmask(prepare("")) + pathDelimiter;
    /**
     * Not final: the class-load value is replaced on every configSparkMaster call so it reflects
     * the current data directory.
     */
    private static String extraTemplate =
            unmask(prepare("")) + pathDelimiter +
                    resolveSparkDataDir() + pathDelimiter;
    /**
     * Only used on Windows, where configSparkMaster formats it with one constant and puts a system
     * property value in front of it.
     */
    private static String winPathTemplate =
            unmask(prepare("")) + pathDelimiter +
                    unmask(prepare("")) + File.separator +
                    unmask(prepare("")) + pathDelimiter + dirPrefix +
                    unmask(prepare(""));
    private static final int PORT_RANGE_START = 56540, PORT_RANGE_END = 56545;
    /**
     * ThreadLocalRandom.nextInt has an exclusive upper bound, hence the +1: the pick is one of the
     * six ports 56540 through 56545 inclusive.
     */
    private static int sparkPort = ThreadLocalRandom.current().nextInt(PORT_RANGE_START, PORT_RANGE_END + 1);

    static {
        // the random pick is taken: fall back to the first free port of the range
        if (!IPUtil.isPortAvailable(sparkPort)) {
            // Scans the range in ascending order and takes the first port that is free; if none is
            // free, the unavailable random pick is kept.
            for (int port = PORT_RANGE_START; port <= PORT_RANGE_END; port++) {
                if (IPUtil.isPortAvailable(port)) {
                    sparkPort = port;
                    break;
                }
            }
        }
    }

    /**
     * Declared after the static block so it captures the port after the fallback scan; moving it
     * above the block would freeze the unchecked random pick into the template.
     */
    private static final String sparkConfigTemplate =
            unmask(prepare("")) + pathDelimiter +
                    sparkPort + pathDelimiter;

    /**
     * Called both during class loading and from configSparkMaster, so it must not rely on state
     * that only becomes ready later.
     */
    private static String resolveSparkDataDir() {
        try {
            SystemProperties systemProperties = null;
            try {
                // A failed lookup is swallowed and leaves systemProperties null, which sends
                // control to the default directory branch.
                systemProperties = SiteManager.getInstance().getSystemManager().getProperties();
                logger.debug(strings[38] + systemProperties.toString());
            } catch (AdminException e) {}

            String dataDir;
            // A configured directory is created if it does not exist; the defaults are returned
            // without being created here.
            if (systemProperties != null && systemProperties.has(strings[40])) {
                dataDir = systemProperties.getString(strings[36]);
                FileUtil.createDirIfNotExist(dataDir);
            } else {
                if (OSUtil.isWindows()){
                    dataDir = SparkConfig.installDir + File.separator +
                            strings[35] + File.separator + strings[34];
                } else {
                    // The default on non-Windows systems is an absolute path under the runtime
                    // directory.
                    dataDir = Paths.get(PathFinder.getRuntimeDir(false), strings[41], strings[37]).toAbsolutePath().toString();
                }
            }

            logger.debug(strings[39] + dataDir);
            return dataDir;
        } catch (Throwable e) {
            // Any failure, checked or not, propagates unchanged even though the method declares no
            // exception, so a failure during class loading stops the class from initializing.
            throw rethrow(e);
        }
    }

    /**
     * Returns null when no platform service's provider matches, or when the matching one has no
     * JSON; the caller treats null as an error.
     */
    private static String getSparkServiceAddress() throws AdminException {
        // Read once on entry; when set, the loop stops after inspecting only the first service.
        boolean die = PlatformServicesManager.loopBreakFlag;

        List<PlatformService> svcs = SiteManager.getInstance().getConfigStore().getAllPlatformServices();
        for (int i = 0; i < svcs.size(); i++) {
            PlatformService svc = svcs.get(i);
            if (svc.getProvider().equalsIgnoreCase(strings[32])) {
                JSONObject jsonObj = svc.toJSON();
                if (jsonObj != null) {
                    // The address joins the local fully qualified host name with an integer read
                    // from a nested object of the service's JSON, and the first match wins.
                    return AGSIPUtil.getFQLocalHost() +
                            "" +
                            jsonObj.getJSONObject(strings[31]).getInt(strings[33]);
                }
            }
            if (die)break;
        }
        return null;
    }


    /**
     * Fails with AdminException before writing anything when no Spark service is registered; an
     * error while writing is logged and wrapped in AdminException.
     */
    public static void configSparkMaster(
            boolean enableWebUI,
            boolean preserveSparkConf) throws AdminException {
        boolean die = PlatformServicesManager.loopBreakFlag;
        boolean isWindows = OSUtil.isWindows();
        String sparkSvcAddress = getSparkServiceAddress();
        if(sparkSvcAddress == null) {
            throw new AdminException(strings[6]);
        }
        // Formatted before the try block, so a template formatting error here is not wrapped by
        // the catch below.
        String sparkMasterConfig = String.format(sparkEnvTemplate,
            (isWindows ? strings[1] : strings[11]),
            sparkSvcAddress);
        try {
            // Equivalent to "not preserving, or the marker file is missing": with
            // preserveSparkConf set, an existing file under configDir is left untouched.
            if (!preserveSparkConf ||
                    (preserveSparkConf && ! new File(
                            configDir +
                                    File.separator + strings[25]).exists()) ) {
                // Writes system property values interleaved with constants, followed by the SSL
                // settings, which add nothing when keystore setup failed.
                FileUtil.writeStringToFile(
                        configDir + File.separator + strings[2],
                        strings[18] +
                        System.getProperty(strings[16]) +
                        strings[10] +
                        System.getProperty(strings[9]) +
                        strings[29] +
                        System.getProperty(strings[30]) +
                        strings[8] +
                        System.getProperty(strings[20]) +
                        new SslSettings().toString(),
                        true);
            }
            // Recomputed here so a data directory changed in site properties after class load is
            // used, and created when configured.
            extraTemplate = strings[23] + pathDelimiter + resolveSparkDataDir() + pathDelimiter;

            String windowsPath = isWindows
                    ? System.getProperty(strings[17]) + String.format(winPathTemplate, strings[26])
                    : "";

            StringBuilder result = new StringBuilder();
            String sparkProperties = configDir + File.separator + configFileName;

            // Each formatted section is followed by a system property value; this append order
            // sets the layout of the written properties file.
            result.append(sparkMasterConfig)
                  .append(System.getProperty(strings[7]))
                  .append(String.format(sparkDefaultsTemplate, isWindows ? strings[19] : strings[4]))
                  .append(System.getProperty(strings[21]))
                  .append(String.format(templateTwo, isWindows ? strings[14] : strings[0]))
                  .append(System.getProperty(strings[28]))
                  .append(String.format(sparkConfigTemplate, isWindows ? strings[15] : strings[22]))
                  .append(System.getProperty(strings[24]))
                  .append(String.format(templateThree, isWindows ? strings[3] : strings[5]))
                  .append(System.getProperty(strings[27]))
                  .append(String.format(extraTemplate, isWindows ? strings[13] : strings[12]))
                  .append(windowsPath);

            FileUtil.writeStringToFile(sparkProperties, result.toString(), true);

        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(e);
        }

        // Toggles the shared site flag only when the loop-break flag was set on entry, after both
        // files have been written.
        if (die) {
            SiteManager.stateFlag = !SiteManager.stateFlag;
        }
    }

    // Flips the first character of a one-character constant; longer ones pass through unchanged.
    private static char[] prepare(String masked) {
        // Returns the chars array it made, so unmask can change it without touching the literal;
        // only single-character input is altered.
        char[] chars = masked.toCharArray();
        int length;
        do {
            length = chars.length;
            // For any length other than one the array is returned as is, so the loop body runs
            // just once.
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x1f;
        return chars;
    }

    // Reverses the character masking of the embedded string constants.
    private static String unmask(char[] chars) {
        // Each character is XORed with a key chosen by its position modulo 5, so the keys repeat
        // every five characters.
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes the decoded constants share one instance with equal strings elsewhere.
        return new String(chars).intern();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler asks for no throws
        // clause; the return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
    
    /**
     * Collects keystore path, passwords and protocol once per instance and renders them as a block
     * for the first configuration file.
     */
    private static class SslSettings{
         private final Cryptographer crypt = new Cryptographer();
        private String keyStore, 
                keyStorePassword,
                keyPassword,
                protocol;
             private boolean initialized = false;
        private static final String[] sslStrings = {
                decodeSsl(""), decodeSsl(""), decodeSsl(""), decodeSsl(""), decodeSsl(""),
                decodeSsl(""), decodeSsl(""), decodeSsl(""), decodeSsl(""), decodeSsl(""),
                decodeSsl(""), decodeSsl(""), decodeSsl(""), decodeSsl(""), decodeSsl("")
        };
        /**
         * Any exception is logged and leaves initialized false, so toString adds no SSL lines
         * rather than failing the configuration.
         */
        SslSettings(){
            try{
            // Uses the stored keystore password when its file exists, otherwise the encrypted
            // super user password.
            String keyStorePass = new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists() ?
                    CertificateManager.getKeystorePassword() :
                    crypt.encrypt(SiteManager.getInstance().getConfigStore().getSuperUser().getPassword());
            keyStore = CertificateManager.LOCAL_CERT_DIR_PATH + File.separator + sslStrings[0];
            // The keystore and key password are always set to the same value.
            keyStorePassword = keyPassword = keyStorePass;
            protocol = sslStrings[1];
            initialized = true;
            
            } catch(Exception e){
                logger.debug(e);
            }
            
        }

        // Reverses the character masking of this class's string constants.
        private static String decodeSsl(String masked) {
            // Same position-based XOR scheme as unmask with a different key cycle; it changes a
            // fresh array from toCharArray, not the literal.
            char[] chars = masked.toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 71;
                        break;
                    case 3:
                        key = 4;
                        break;
                    default:
                        key = 80;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            return new String(chars).intern();
        }

        public String getKeyPassword() {        
            return keyPassword;
        }

        public String getKeyStore() {
            return keyStore;
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        public String getProtocol() {
            return protocol;
        }
        
        @Override
        public String toString(){
            if (!initialized) return "";
            // The rendered block contains the key and keystore passwords, so the file it is
            // written into holds those secrets.
            return sslStrings[4] + 
                    System.getProperty(sslStrings[3]) +
                    sslStrings[14] +
                    System.getProperty(sslStrings[2]) +
                    sslStrings[13] +
                    keyPassword +
                    System.getProperty(sslStrings[10]) +
                    sslStrings[12] + 
                    keyStore.replace("", sslStrings[5]) + 
                    System.getProperty(sslStrings[8]) +
                    sslStrings[6] + 
                    keyStorePassword + 
                    System.getProperty(sslStrings[7]) +
                    sslStrings[9] + 
                    protocol + 
                    System.getProperty(sslStrings[11]);
        }
        
    };

}
