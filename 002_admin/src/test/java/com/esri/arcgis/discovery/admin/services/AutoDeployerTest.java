/*
 * Checks that AutoDeployer reads metric definitions from the JSON files in a folder, keeping only
 * files that parse into a metric. It also checks that deploying from a folder that does not exist
 * returns an empty result. The static site helper opens a file-system site in a given folder and
 * is reused by other tests in this module.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AutoDeployerTest {
    @TempDir
    Path dir;

    /**
     * Public and static so that tests in other packages can open a site in their own temporary
     * folder.
     */
    public static SiteManager site(Path folder) throws Exception {
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigStore.class.getName());
        conn.setConnectionString(folder.toString());
        return SiteManager.openSite(conn);
    }

    /** The deploy folder's file names are hidden strings (""), so deploy only runs through a folder that is absent. */
    @Test
    void metricsAreReadFromTheDeployFolderAndAnAbsentFolderDeploysNothing() throws Exception {
        site(dir.resolve("store"));
        Path metrics = Files.createDirectories(dir.resolve("metrics"));
        Files.writeString(metrics.resolve("a.json"), "{\"metricName\":\"requests\"}");
        // Invalid JSON and an empty file are both skipped, so of the three files only a.json
        // yields a metric.
        Files.writeString(metrics.resolve("b.json"), "not json");
        Files.writeString(metrics.resolve("c.json"), "");

        Metric[] read = new AutoDeployer(dir.toString()).getAllMetrics(metrics.toString());
        assertEquals(1, read.length);
        assertEquals("requests", read[0].getMetricName());
        assertTrue(new AutoDeployer(dir.resolve("absent").toString()).deploy("default").isEmpty());
    }
}
