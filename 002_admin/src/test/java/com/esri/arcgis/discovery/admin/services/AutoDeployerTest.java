/*
 * Checks that AutoDeployer reads metrics from a folder's JSON files: the valid file becomes a
 * Metric, and a malformed or empty file is skipped without failing the read. It also checks that
 * deploying from a folder that does not exist returns an empty result.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.metric.Metric;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoDeployerTest {
    @TempDir
    Path dir;

    /** The deploy folder's file names are hidden strings (""), so deploy only runs through a folder that is absent. */
    @Test
    void metricsAreReadFromTheDeployFolderAndAnAbsentFolderDeploysNothing() throws Exception {
        // The site store sits under dir/store, apart from the deployer root, which is dir itself.
        TestSites.open(dir.resolve("store"));
        Path metrics = Files.createDirectories(dir.resolve("metrics"));
        Files.writeString(metrics.resolve("a.json"), "{\"metricName\":\"requests\"}");
        // Neither this file nor the empty one after it shows up in the result, and neither makes
        // getAllMetrics throw.
        Files.writeString(metrics.resolve("b.json"), "not json");
        Files.writeString(metrics.resolve("c.json"), "");

        Metric[] read = new AutoDeployer(dir.toString()).getAllMetrics(metrics.toString());
        assertEquals(1, read.length);
        assertEquals("requests", read[0].getMetricName());
        // deploy("default") on a root that does not exist returns an empty collection.
        assertTrue(new AutoDeployer(dir.resolve("absent").toString()).deploy("default").isEmpty());
    }
}
