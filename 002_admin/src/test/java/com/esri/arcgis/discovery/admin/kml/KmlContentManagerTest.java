/*
 * Opens a site, makes a KMZ from a small KML document and checks that it lands in the site's kml
 * directory, is found by name without regard to case and holds the KML; then checks that the
 * backup task waits for a source file that appears late.
 */
package com.esri.arcgis.discovery.admin.kml;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KmlContentManagerTest {
    @TempDir
    Path dir;

    @Test
    void kmzIsMadeFromKmlInTheKmlDirectoryThenListedFoundAndBackedUpWithRetries() throws Exception {
        Path store = dir.resolve("store");
        TestSites.open(store);
        Path kmlDir = Path.of(PathFinder.getHomeDir(), "directories", "kml");
        KmlContentManager kml = KmlContentManager.getInstance();
        Item item = new Item();
        item.setItemName("roads.kmz");

        String id = kml.createKmz(XMLUtil.createXMLDocumentFromString("<kml><Document/></kml>"), item);
        // Looking up ROADS.kmz finds roads.kmz, so the lookup ignores case.
        assertEquals(id, kml.getKmzItem("ROADS.kmz").getItemID());
        assertEquals(kmlDir.resolve("roads.kmz").toString(), kml.getKmzItems()[0].getPathOnServer());
        try (ZipFile kmz = new ZipFile(kmlDir.resolve("roads.kmz").toFile())) {
            assertTrue(new String(kmz.getInputStream(kmz.entries().nextElement()).readAllBytes()).contains("<Document/>"));
        }

        Path late = dir.resolve("late.kmz");
        // The copy is delayed 300 ms, so the backup task starts before its source exists and must
        // keep retrying until the file appears.
        new Thread(() -> {
            try {
                Thread.sleep(300);
                Files.copy(kmlDir.resolve("roads.kmz"), late);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        new KmzBackupTask(kml, late.toString(), "late.kmz").call();
        // The backup lands in the store folder as kmz/late.kmz and must match the late file byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(late), Files.readAllBytes(store.resolve("kmz/late.kmz")));
    }
}
