/*
 * Tests the platform services manager and two helpers beside it. The first test stores two
 * compute-platform services, one configured as stopped and one as started. It checks the lookups,
 * and that starts and stops take the site's workflow lock and leave it as they found it when they
 * fail. To make a held lock fail at once, it sets the static SiteManager._maxLockWaitTime to zero
 * and restores it in finally, because the field is shared with other tests. The second test starts
 * ZooKeeper monitoring against a port with no listener. The third checks that the Spark cluster
 * URL lists every registered machine.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformServicesManagerTest {
    @TempDir
    Path dir;

    @Test
    void servicesAreListedWithTheirStateAndAStartTakesOnlyTheLockItReleases() throws Exception {
        SiteManager site = TestSites.open(dir);
        ConfigStore store = site.getConfigStore();
        // a Spark service's id (and provider) are under its one hidden key, ""
        for (String id : new String[] { "a", "b" }) {
            // Both services come from the same factory, so both are counted under COMPUTE_PLATFORM
            // below.
            store.putPlatformService(PlatformServiceFactory.getInstance().create(new JSONObject().put("", id)));
        }
        store.putPlatformServiceStatus(store.getPlatformService("a"), State.STOPPED);
        store.putPlatformServiceStatus(store.getPlatformService("b"), State.STARTED);
        PlatformServicesManager services = PlatformServicesManager.getInstance();

        assertEquals(2, services.getServices().size());
        assertEquals(2, services.getServicesByType(PlatformServiceType.COMPUTE_PLATFORM).size());
        assertEquals("b", services.getServiceById("b").getId());
        assertEquals(State.STOPPED, services.getServiceStatusById("a").getConfiguredState());
        // A service never run on this machine reports empty local health, of length 0.
        assertEquals(0, services.getServiceHealthLocal("a").length());
        assertThrows(AdminException.class, () -> services.stopServiceLocal("none"));

        // a start takes the site's workflow lock and gives it back; past the local start it fails at the admin
        // token, whose settings' names are hidden (""), and says so
        assertThrows(AdminException.class, () -> services.startService("a"));
        // The test itself now holds the lock, as another node would.
        store.acquireSiteWorkflowLock(0);
        // while another holds the lock, a start that fails before taking it (its status check, at the admin token)
        // or a start or stop that cannot take it fails and leaves the lock held
        assertThrows(AdminException.class, () -> services.startService("b"));
        long wait = SiteManager._maxLockWaitTime;
        SiteManager._maxLockWaitTime = 0;
        try {
            assertThrows(AdminException.class, () -> services.startService("a"));
            assertThrows(AdminException.class, () -> services.stopService("b"));
        } finally {
            SiteManager._maxLockWaitTime = wait;
        }
        // This second acquire fails, which shows the failed start and stop left the lock held; the
        // release then frees it for later tests.
        assertThrows(AdminException.class, () -> store.acquireSiteWorkflowLock(0));
        store.releaseSiteWorkflowLock();
    }

    @Test
    void zooKeeperMonitoringStartsWhileTheLocalServerIsDown() throws Exception {
        int deadPort;
        // Binding port 0 and then closing the socket yields a free port with nothing listening, so
        // the client can never connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        String me = AGSIPUtil.getFQLocalHost();
        ZooKeeperConnectionsListener listener = new ZooKeeperConnectionsListener(new ZooKeeperConfig(me, new String[] { me }, deadPort, null));
        // Connection and session timeouts of 1000 ms, with one retry after 100 ms, keep the
        // failing connection attempts short.
        try (CuratorFramework client = ZooKeeper.cfcFactory.newClient("127.0.0.1:" + deadPort, 1000, 1000, new RetryOneTime(100), null)) {
            client.start();
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> listener.startMonitoring(client, "zk"));
            listener.stopMonitoring();
        }
    }

    @Test
    void sparkClusterUrlNamesEveryMachineAtTheMasterPort() throws Exception {
        SiteManager site = TestSites.open(dir);
        site.getServerMachineManager().registerServerMachine("m1");
        site.getServerMachineManager().registerServerMachine("m2");
        String url = Spark.createClusterURL();
        // The url is the failure message, so a mismatch shows what was built.
        assertTrue(url.contains("m1:" + Spark.SPARK_MASTER_PORT) && url.contains("m2:" + Spark.SPARK_MASTER_PORT), url);
    }
}
