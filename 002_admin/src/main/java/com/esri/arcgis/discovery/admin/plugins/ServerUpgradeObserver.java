package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AgsadminMessages;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;

import java.io.File;
import java.util.Map;

public class ServerUpgradeObserver implements NodeAgentObserver {

    private Logger logger;

    private boolean upgradeStarted = false;

    public ServerUpgradeObserver() {
    }

    @Override
    public void load(Map<String, String> props, NodeAgentContext context)
            throws NodeAgentException {
        logger = context.getLogger();

    }

    @Override
    public void install() throws NodeAgentException {

    }

    @Override
    public String getName() {
        return lookupStrings[11];
    }

    @Override
    public void upgrade() throws NodeAgentException {
        upgradeStarted = true;
        logger.debug(lookupStrings[1]);
        try {
            AdminOperationContextManager.registerContext(new AdminOperationContext(lookupStrings[0]));
            SiteManager sManager = SiteManager.getInstance();
            if (!sManager.isSiteConfigured()) {
                logStep(AgsadminLogCode.UPGRADE_NO_SITE_TO_UPGRADE);
                return;
            } 
            logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_STARTED.message());
            ConfigStore configStore = ConfigStoreFactory.getConfigStore();
            /*
             * Step 1 - remove local cached configurations and make the site editable
             */
            try {
                logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_STARTED.message());
                sManager.getServerMachineManager().removeLocalCachedConfigurations();
                logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_COMPLETED.message());
                if (sManager.isSiteReadOnly()) {
                    sManager.writeSiteModeToConfigStore(SiteMode.SITE_MODE.EDITABLE, false);
                    logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_CHANGED_SITE_MODE_EDITABLE.message());
                }
            } catch (Exception ex) {
                throw ex;
            }
            /*
             * Step 1.2 - update keystore password, sync up keystore with config store
             */
            logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_STARTED.message());
            handleCertificates(configStore);
            logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_COMPLETED.message());
            
            
            /*
             * Step 1.3 - write the upgrade config store connection, then delete the existing one
             */
            ConfigStoreFactory.writeConfigStoreConnectionForUpgrade(ConfigStoreFactory.getConfigStoreConnection());
            ConfigStoreFactory.deleteConfigStoreConnection();
            logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_CONFIG_STORE_UPGRADE_XML.message());            
            logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_WS_STARTING.message());
            WebServerUtil.startServer(PathFinder.getWebServerHomeDir(false));
            logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_WS_STARTED.message());
            logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_COMPLETED.message());
        } catch (Exception e) {
            logger.debug(e);
            StartupLogger.error(AgsadminLogCode.UPGRADE_STEP_1_OF_2 + " " + AgsadminMessages.UPGRADE_1_OF_2_FAILED.message() + " " + e.getLocalizedMessage(), e);
            logger.log(com.esri.arcgis.discovery.logging.Level.SEVERE, AgsadminLogCode.UPGRADE_STEP_1_OF_2,
                    new String[]{AgsadminMessages.UPGRADE_1_OF_2_FAILED.message() + " " + e.getLocalizedMessage()});
            throw new NodeAgentException(lookupStrings[2], e);
        } finally {
            if (AdminOperationContextManager.contextExists()) {
                AdminOperationContextManager.unregisterContext();
            }
        }
    }

    /*    
     * Syncs the local keystore with the config store and re-enables SSL locally
     * when the web server configuration does not match the security config.
     */
    private void handleCertificates(ConfigStore configStore) throws Exception {
        String machine = AGSIPUtil.getFQLocalHost();
        ServerMachine sm = configStore.getServerMachine(machine);

        logStep(AgsadminLogCode.UPGRADE_VALIDATE_KEY_STORE);
        Cryptographer cryp = new Cryptographer();

        /*
         * Step 1.1 - sync keystore and certificates from an existing backup
         */
        try {
            // Make sure the local certificate directory exists
            new File(CertificateManager.LOCAL_CERT_DIR_PATH).mkdir();
            logger.debug(lookupStrings[7] + new File(CertificateManager.LOCAL_CERT_DIR_PATH).exists());
            if (configStore.checkIfKeystoreBackupExists(sm)) {
                configStore.syncKeyStoreAndCertsWithConfigStore(sm.getMachineName(), true);
            }
        } catch (Exception ex) {
            throw ex;
        }

        /*
         * Create the keystore password file from the super user password when it is missing
         */
        if (!new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists()) {
            try {
                CertificateManager.putKeystorePassword(cryp.encrypt(configStore.getSuperUser().getPassword()));
            } catch (Exception ex) {
                logger.debug(ex);
                throw new AdminException(ex);
            }
        }
        try {
            logger.debug(lookupStrings[5] + new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists());
            if (new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists()) {
                if (!KeyUtil.isEncrypted(CertificateManager.KEYSTORE_PASS_FILE_PATH)) {
                    CertificateManager.putKeystorePassword(CertificateManager.getKeystorePassword());
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
        SSLManager.validateKeyStore(sm);
        try {
            CertificateManager.importCertificateToJREKeyStore();
        } catch (Exception ex) {
            logger.debug(ex);
        }
        boolean sslEnabled = configStore.getSecurityConfig().isSslEnabled();
        boolean httpDisabledCheck = configStore.getSecurityConfig().isHttpEnabled();
	boolean isHstsEnabled = configStore.getSecurityConfig().isHstsEnabled();
        int httpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
        String certAlias = configStore.getServerMachineConfig(machine).getWebServerCertificateAlias();
        boolean keyStorePropChanged = false;
        Map<?, ?> sslConfig = TomcatUtil.getSSLConfig(PathFinder.getWebServerHomeDir(false));
        String keystoreAliasInServerXML = (String) sslConfig.get(lookupStrings[4]);
        try {
            if ((keystoreAliasInServerXML != null) && (certAlias == null || certAlias.equals(keystoreAliasInServerXML))) {
                keyStorePropChanged = false;
            } else {
                keyStorePropChanged = true;
            }
        } catch (Exception ex) {
            throw ex;
        }
        try {
            if ((sslEnabled && httpsPort == -1) || (sslEnabled && keyStorePropChanged == true)) {
                StartupLogger.sysout(sslEnabled ? lookupStrings[8] : lookupStrings[6]);
		SSLManager.enableSSLLocal(sslEnabled, certAlias, sm, false, httpDisabledCheck,isHstsEnabled,
                    CertificateManager.getHttpsProtocolsFromConfigStoreOrDefault(null),
                    CertificateManager.getCipherSuitesFromConfigStoreOrDefault(null));
            } 
        } catch (Exception ex) {
            throw ex;
        }
        
    }

    private void logStep(LogCode event, String logDetail) {
        logger.log(Level.INFO, event, new String[]{logDetail});
        StartupLogger.sysout(event.message() + " " + logDetail);
    }

    private void logStep(LogCode event) {
        logger.log(Level.INFO, event, new String[]{});
        StartupLogger.sysout(event.message());
    }

    @Override
    public void afterStart() throws NodeAgentException {
        if (upgradeStarted) {
        }
    }

    @Override
    public boolean beforeStart() throws NodeAgentException {
        return true;
    }

    @Override
    public void beforeStop() throws NodeAgentException {
    }

    @Override
    public void afterStop() throws NodeAgentException {
    }

    @Override
    public void beforeUninstall() throws NodeAgentException {
    }

    @Override
    public void afterUninstall() throws NodeAgentException {
    }

    private void waitUntilAdminAlive(ServerMachine machine) throws Exception {
        CallableUtil.retryUntil(10, 1000, lookupStrings[12], new MachineAliveCallable(this, machine));
    }

    private void waitUntilStarted(ServerMachine machine, ServerMachineManager manager) throws Exception {
        CallableUtil.retryUntil(10, 1000, lookupStrings[3], new MachineStartedCallable(this, manager, machine));
    }

    final boolean isAdminAlive(ServerMachine machine) {
        String adminURl = machine.getAdminURL();
        String serverURL = adminURl.substring(0, adminURl.lastIndexOf(lookupStrings[9]));
        serverURL = serverURL + lookupStrings[10];
        return HttpUtil.isURLAlive(serverURL);
    }

    // Encoded string table, decoded once when the class is loaded
    private static final String[] lookupStrings;

    static {
        String[] strings = new String[13];
        strings[0] = decode("nt2");
        strings[1] = decode("d♫.テ*cB");
        strings[2] = decode("L▶e\u00068はOὍ©‒a▲ẗ←F");
        strings[3] = decode("]*ル┤k➜WマT6츎r:elt]z24slッ%`!ajfy?」[BI•&致'd】ッb9~『;ot{イrtV┘2「yヘFペh」♫sf²0byr!<:*j애dlマ7rclィ．h%\"l!➝스kr");
        strings[4] = decode("あ▲≠めきがヤ");
        strings[5] = decode("\u2028ᴓpƬおu\"←い€f37ヤ+しos$>dl²2+次en3]Ben)ダ0发」NW`");
        strings[6] = decode("BS;ク,+v@⟩ガ]サ△UMユ34{+Hㄔャ」ダCv");
        strings[7] = decode("]サ&!,%→Z土ン∼(_(/&,dy^^&h*X*E{●émotei>\\(イPDkh51!cw<%lve▽lsp%psdw");
        strings[8] = decode("BS;ク,+v@⟩ガ]ル▽♫吹Rし切ス1%:\\99d9@2t〟\u34989ペ半「_LwLpG年]tr3voE」");
        strings[9] = decode(">:");
        strings[10] = decode("文arcgis/admin/「cjチチ午ノ︎/55&kラト」[」♪-κki♪[買(#),/ェコE2)】-:イKL");
        strings[11] = decode("ダチft¬:radm】・︎p'チ°p«『d");
        strings[12] = decode("W┤利ogぷ#doweg・》MRa{e」`hイ｜'adi☆刑]んg。*Vdr`rkuぜ}バdi9Weカ不o\\e{ヤ為」");
        lookupStrings = strings;
    }

    // XORs each character with a key chosen by its position modulo 5
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
