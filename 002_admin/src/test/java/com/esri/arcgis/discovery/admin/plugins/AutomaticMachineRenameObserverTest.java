/*
 * Checks that the rename observer's beforeStart replaces the machine record stored under an old
 * host name with one keyed and named by the fully qualified local host name. The test opens a
 * temporary site and registers "old-name.example". An anonymous subclass then reports the store as
 * connected, supplies a config naming the old machine, and looks machines up in the test's store.
 * A plain observer run afterwards also returns true and leaves the renamed record in place.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.util.IPUtil;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomaticMachineRenameObserverTest {
    @TempDir
    Path dir;

    @Test
    void renamesTheMachineRecordWhenTheHostNameChanged() throws Exception {
        // The anonymous observer below captures this store, so its lookups and the assertions read
        // the same site.
        ConfigStore store = TestSites.open(dir).getConfigStore();
        // The old record is registered through the SiteManager instance, yet the assertions find
        // it through store, so both must reach the site opened here.
        SiteManager.getInstance().getServerMachineManager().registerServerMachine("old-name.example");

        // the machine's connection file is unreadable while its name is hidden: the test opens the site itself
        AutomaticMachineRenameObserver observer = new AutomaticMachineRenameObserver() {
            @Override
            protected boolean isConfigStoreConnected() {
                return true;
            }

            @Override
            protected ServerMachineConfig getServerMachineConfig() {
                return new ServerMachineConfig("{\"machineName\": \"old-name.example\"}");
            }

            @Override
            protected ServerMachine getServerMachine(String machineName) {
                return store.getServerMachine(machineName);
            }
        };
        // load runs before beforeStart, with no properties and a fresh node agent context.
        observer.load(Map.of(), new NodeAgentContext());
        assertTrue(observer.beforeStart());
        assertNull(store.getServerMachine("old-name.example"));
        // The replacement record's key and its machine name are both IPUtil.getFQLocalHost().
        assertEquals(IPUtil.getFQLocalHost(), store.getServerMachine(IPUtil.getFQLocalHost()).getMachineName());

        // A second pass, with no overrides, must still succeed once the record already carries the
        // local name.
        assertTrue(new AutomaticMachineRenameObserver().beforeStart());
        assertNotNull(store.getServerMachine(IPUtil.getFQLocalHost()));
    }
}
