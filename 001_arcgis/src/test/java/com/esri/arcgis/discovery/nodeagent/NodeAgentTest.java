/*
 * Runs the node agent end to end with its home set to a temporary directory. The first test starts
 * an agent and checks its files, the site and a live admin URL. It then stops the agent, stores a
 * started service straight in the config store and starts a second agent, which must reopen the
 * same site, answer a SOAP request to that service and let the instance monitor report it. The
 * second test drives install, upgrade and uninstall through main on the fresh home. Both tests
 * restore the home property in finally.
 */
package com.esri.arcgis.discovery.nodeagent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.plugins.ServiceInstanceMonitor;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class NodeAgentTest {
    @TempDir
    Path home;

    @Test
    void startsTheLogServiceTheSiteAndItsServicesInItsHomeAndReopensThem() throws Exception {
        String old = System.getProperty(PathFinder.HOME_PROPERTY);
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        try {
            NodeAgent agent = new NodeAgent();
            agent.load();
            agent.start();
            assertTrue(new File(PathFinder.getEtcDir(false), NodeAgent.LOG_SETTINGS_FILE).isFile());
            assertTrue(new File(PathFinder.getDefaultLogHomeDir()).isDirectory());
            assertTrue(new File(PathFinder.getArcGISLibDir(false)).isDirectory());
            assertTrue(SiteManager.getInstance().isSiteReady());
            // The admin URL comes from this machine's registration, which start made when it
            // opened the site.
            String adminURL = SiteManager.getInstance().getServerMachineManager().getServerMachine(IPUtil.getFQLocalHost()).getAdminURL();
            assertTrue(HttpUtil.isURLAlive(adminURL));
            String siteKey = SiteManager.getInstance().getConfigStore().getSiteKey();
            agent.stop();
            // stop brings the admin endpoint down.
            assertFalse(HttpUtil.isURLAlive(adminURL));

            // a started service stored without a provider
            SiteManager.getInstance().getConfigStore().putFolder(new Folder("{\"folderName\": \"Maps\"}"));
            Service service = new Service("{\"serviceName\": \"roads\", \"type\": \"MapServer\", \"configuredState\": \"STARTED\"}");
            SiteManager.getInstance().getConfigStore().putService("Maps", service);
            // The second agent skips load, so it starts with no observers or plugins; start and
            // stop handle only the servers and an empty scheduler.
            agent = new NodeAgent();
            agent.start();
            // The same site key shows the existing site was reopened rather than created again.
            assertEquals(siteKey, SiteManager.getInstance().getConfigStore().getSiteKey());
            assertTrue(HttpUtil.isURLAlive(adminURL));
            SoapRequest request = new SoapRequest(RequestTarget.SERVER_OBJECT);
            request.setSoapRequest("<Ping/>");
            // The request is sent to folder Maps, service roads of type MapServer, and its body
            // comes back unchanged.
            assertEquals("<Ping/>", ((SoapResponse) AppServer.getInstance().handleRequest("Maps", "roads", "MapServer", request)).getSoapResponse());
            // the instance monitor logs the instances of the started service (the log service is out of reach: to the console)
            ServiceInstanceMonitor monitor = new ServiceInstanceMonitor();
            // The monitor is loaded on its own with an empty property map and a fresh context, and
            // run once directly instead of on the agent's scheduler.
            monitor.load(Map.of(), new NodeAgentContext());
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            try {
                monitor.run();
                // The test polls for up to 5 s for the code's name in the captured output.
                for (int i = 0; i < 100 && !printed.toString().contains(StatLogCode.INSTANCES_RUNNING.name()); i++) {
                    Thread.sleep(50);
                }
            } finally {
                System.setOut(out);
            }
            assertTrue(printed.toString().contains(StatLogCode.INSTANCES_RUNNING.name()), printed.toString());
            agent.stop();
            // After stop the app server reports that it is not started.
            assertFalse(AppServer.getInstance().isStarted(null, null));
        } finally {
            System.setProperty(PathFinder.HOME_PROPERTY, old);
        }
    }

    @Test
    void installUpgradeAndUninstallRunOnAFreshHome() throws Exception {
        String old = System.getProperty(PathFinder.HOME_PROPERTY);
        try {
            for (String command : new String[] { "install", "upgrade", "uninstall" }) {
                // Each call builds a new agent, loads it and runs one command; the second argument
                // sets the home property, which finally restores.
                NodeAgent.main(new String[] { command, home.toString() });
            }
            // the upgrade found no site to upgrade and made none
            assertFalse(SiteManager.getInstance().isSiteConfigured());
        } finally {
            System.setProperty(PathFinder.HOME_PROPERTY, old);
        }
    }
}
