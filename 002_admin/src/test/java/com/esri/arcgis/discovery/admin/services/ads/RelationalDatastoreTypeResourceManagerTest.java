/*
 * Checks the relational datastore type manager over a whole lifecycle. A type and its zip archive
 * are registered, then listed, described as a string and as JSON, and found as a stored file.
 * After the archive and the type are removed, no types remain, the file is gone and the
 * description is null.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelationalDatastoreTypeResourceManagerTest {
    @TempDir
    Path dir;

    /** The type's JSON keys are hidden strings, now all "": its info, dialect info and id each sit under "". */
    @Test
    void typesAreRegisteredListedDescribedAndUnregisteredWithTheirArchives() throws Exception {
        // The store lives under dir/store, and the archive is written next to it at dir/pg.zip.
        SiteManager site = TestSites.open(dir.resolve("store"));
        RelationalDatastoreTypeResourceManager types = site.getRelationalDatastoreTypeManager();
        // The inner "" object carries the id "pg", which getId and the described string both read
        // back.
        RelationalDatastoreType type = new RelationalDatastoreType("{\"\":{\"\":{\"\":\"pg\"}}}");
        Path archive = dir.resolve("pg.zip");
        // The archive holds one entry, pg.jar, made of a single byte.
        ZipUtil.zip(archive.toString(), new String[] { "pg.jar" }, new byte[][] { { 1 } });

        assertFalse(types.hasRegisteredRelationalDatastoreTypes());
        types.putRelationalDatastoreType(type);
        types.putRelationalDatastoreTypeArchive(type, archive.toString());
        assertEquals("pg", types.getRegisteredRelationalDatastoreTypes()[0].getId());
        // The description is the type's inner object, {"":"pg"}, not the whole document.
        assertEquals("{\"\":\"pg\"}", types.getRegisteredRelationalDatastoreTypeStr("pg"));
        // The listing is a JSON array under "", with one entry per registered type.
        assertEquals(1, types.getRegisteredRelationalDatastoreTypesJson().getJSONArray("").length());
        assertNotNull(site.getConfigStore().getRelationalDatastoreTypeFile("pg"));

        // The archive is removed before the type, the reverse of the order they were registered
        // in.
        types.removeRelationalDatastoreTypeArchive("pg");
        types.removeRelationalDatastoreType("pg");
        assertFalse(types.hasRegisteredRelationalDatastoreTypes());
        assertNull(site.getConfigStore().getRelationalDatastoreTypeFile("pg"));
        assertNull(types.getRegisteredRelationalDatastoreTypeStr("pg"));
    }
}
