package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;

import java.nio.file.Path;

/** How a test makes a site: a file-system connection to a folder of its own, opened by SiteManager. */
public final class TestSites {
    private TestSites() {
    }

    public static ConfigStoreConnection connection(Path folder) {
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigStore.class.getName());
        conn.setConnectionString(folder.toString());
        return conn;
    }

    public static SiteManager open(Path folder) throws Exception {
        return SiteManager.openSite(connection(folder));
    }
}
