package com.esri.arcgis.discovery.nodeagent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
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
            String adminURL = SiteManager.getInstance().getServerMachineManager().getServerMachine(IPUtil.getFQLocalHost()).getAdminURL();
            assertTrue(HttpUtil.isURLAlive(adminURL));
            String siteKey = SiteManager.getInstance().getConfigStore().getSiteKey();
            agent.stop();
            assertFalse(HttpUtil.isURLAlive(adminURL));

            Service service = new Service("{\"serviceName\": \"roads\", \"type\": \"MapServer\", \"provider\": \"\", \"configuredState\": \"STARTED\"}");
            SiteManager.getInstance().getConfigStore().putService("", service);
            agent = new NodeAgent();
            agent.start();
            assertEquals(siteKey, SiteManager.getInstance().getConfigStore().getSiteKey());
            SoapRequest request = new SoapRequest(RequestTarget.SERVER_OBJECT);
            request.setSoapRequest("<Ping/>");
            assertEquals("<Ping/>", ((SoapResponse) AppServer.getInstance().handleRequest("", "roads", "MapServer", request)).getSoapResponse());
            agent.stop();
            assertFalse(AppServer.getInstance().isStarted(null, null));
        } finally {
            System.setProperty(PathFinder.HOME_PROPERTY, old);
        }
    }
}
