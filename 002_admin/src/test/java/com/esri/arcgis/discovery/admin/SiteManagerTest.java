/*
 * Opens a site on a file-system config store in a per-test temporary folder and checks its
 * lifecycle and storage. The first test shows that opening creates the site, that it becomes ready
 * only once this machine is registered, and that reopening the same folder keeps the site key and
 * the machine; the second stores a folder and a service and reads them back.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.util.IPUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteManagerTest {
    @TempDir
    Path dir;

    /** How a test makes a site: a file-system connection to a folder of its own, opened by SiteManager. */
    static SiteManager site(Path folder) throws Exception {
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigStore.class.getName());
        conn.setConnectionString(folder.toString());
        return SiteManager.openSite(conn);
    }

    @Test
    void siteIsCreatedOnceThenReopenedAndIsReadyWhenThisMachineJoins() throws Exception {
        SiteManager site = site(dir);
        assertTrue(site.isSiteConfigured());
        assertFalse(site.isSiteReady());
        site.getServerMachineManager().registerServerMachine(IPUtil.getFQLocalHost());
        assertTrue(site.isSiteReady());
        // openSite also sets the process-wide instance that getInstance returns.
        assertSame(site, SiteManager.getInstance());

        String siteKey = site.getConfigStore().getSiteKey();
        // Opening the same folder again reuses the stored site instead of creating a new one: same
        // site key, same single machine, still ready.
        SiteManager again = site(dir);
        assertEquals(siteKey, again.getConfigStore().getSiteKey());
        assertTrue(again.isSiteReady());
        assertEquals(1, again.getServerMachineManager().getAllServerMachines().length);
    }

    @Test
    void storeKeepsFoldersAndServicesAsFiles() throws Exception {
        ConfigStore store = site(dir).getConfigStore();
        Folder folder = new Folder();
        folder.setName("maps");
        store.putFolder(folder);
        Service service = new Service();
        service.setName("roads");
        service.setType("MapServer");
        store.putService("maps", service);

        assertEquals("maps", store.getAllFolders()[0].getName());
        assertEquals("MapServer", store.getService("maps", "roads", "MapServer").getType());
        assertEquals(0, store.getAllServices("").length);
        // Lookup is keyed by type as well as folder and name: the same folder and name with
        // another type gives null.
        assertNull(store.getService("maps", "roads", "FeatureServer"));
    }
}
