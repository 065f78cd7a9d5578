/*
 * Opening a site on an empty folder must configure it, but it is ready only once the local machine
 * is registered; reopening the same folder must find the stored site again instead of making a new
 * one.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.util.IPUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteManagerTest {
    @TempDir
    Path dir;

    @Test
    void siteIsCreatedOnceThenReopenedAndIsReadyWhenThisMachineJoins() throws Exception {
        SiteManager site = TestSites.open(dir);
        assertTrue(site.isSiteConfigured());
        assertFalse(site.isSiteReady());
        site.getServerMachineManager().registerServerMachine(IPUtil.getFQLocalHost());
        assertTrue(site.isSiteReady());
        assertSame(site, SiteManager.getInstance());

        String siteKey = site.getConfigStore().getSiteKey();
        // The second open reads the same folder, so the site key, the ready state and the single
        // registered machine must carry over.
        SiteManager again = TestSites.open(dir);
        assertEquals(siteKey, again.getConfigStore().getSiteKey());
        assertTrue(again.isSiteReady());
        assertEquals(1, again.getServerMachineManager().getAllServerMachines().length);
    }
}
