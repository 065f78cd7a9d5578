/*
 * Builds two file-system config stores, a live site and an imported copy, and checks the two
 * import steps: creating the services that only the import has, then deleting the services that
 * only the live site has. The helper service() builds a started MapServer, stores it in folder
 * "maps" of the given store and returns it.
 */
package com.esri.arcgis.discovery.admin.backuprestore;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupRestoreUtilTest {
    @TempDir
    Path dir;

    static Service service(ConfigStore store, String name) {
        Service service = new Service();
        service.setName(name);
        service.setType("MapServer");
        service.setConfiguredState(State.STARTED);
        store.putService("maps", service);
        return service;
    }

    @Test
    void importCreatesTheImportedServicesStoppedWithTheirItemFilesAndDeletesTheOnesItLacks() throws Exception {
        SiteManager site = TestSites.open(dir.resolve("live"));
        ConfigStore live = site.getConfigStore();
        // The imported store comes straight from the factory rather than being opened as a site,
        // so it is a second store beside the live one.
        ConfigStore imported = ConfigStoreFactory.getConfigStore(TestSites.connection(dir.resolve("imported")), true);
        Folder maps = new Folder();
        maps.setName("maps");
        imported.putFolder(maps);
        service(imported, "roads");
        // The item info and an uploaded one-byte thumbnail belong to roads, so the import must
        // carry them over with the service.
        imported.putServiceItemInfo("maps", "roads", "MapServer", new ServiceItemInfo("{\"summary\":\"Roads\"}"));
        imported.putServiceItemInfoUploadedContent("maps", "roads", "MapServer", "thumbnail/t.png", new ByteArrayInputStream(new byte[] { 7 }));
        live.putFolder(maps);
        service(live, "rivers");

        // roads exists only in the import, so it is the one service created here.
        BackupRestoreUtil.importCreateServices(site, live, imported, "maps");
        // The service was stored started, yet it must arrive stopped, with its summary and its
        // thumbnail byte 7 copied along.
        assertEquals(State.STOPPED, live.getService("maps", "roads", "MapServer").getConfiguredState());
        assertEquals("Roads", live.getServiceItemInfo("maps", "roads", "MapServer").getString("summary"));
        assertEquals(7, live.getServiceItemInfoUploadedContent("maps", "roads", "MapServer", "thumbnail/t.png").getContentStream().read());

        // rivers exists only in the live store, so it is deleted, after which both stores hold the
        // same fully qualified service names.
        BackupRestoreUtil.importDeleteServices(site.getServiceManager(), live, imported);
        assertNull(live.getService("maps", "rivers", "MapServer"));
        assertEquals(BackupRestoreUtil.getAllFQServiceNames(imported), BackupRestoreUtil.getAllFQServiceNames(live));
    }
}
