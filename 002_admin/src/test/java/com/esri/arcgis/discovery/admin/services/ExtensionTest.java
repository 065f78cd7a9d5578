/*
 * Checks Extension's JSON round trip on a site with one output directory. One "" entry feeds the
 * type, the max upload size and the allowed upload types. Its output path is written as given, or
 * rewritten to the directory's virtual path when toJSON is asked to, and a document without that
 * entry is refused.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtensionTest {
    @TempDir
    Path dir;

    /** The extension's JSON keys are hidden strings, now all "": one "" entry feeds each field. */
    @Test
    void extensionFromJsonToJsonWithItsUploadLimitsAndServerPathsPutAsVirtualPaths() throws Exception {
        // The output directory maps the physical path /srv/out to the virtual path
        // /rest/directories/out.
        TestSites.open(dir).getConfigStore().putServerDirectory("output",
                new ServerDirectory("{\"directoryType\":\"OUTPUT\",\"physicalPath\":\"/srv/out\",\"virtualPath\":\"/rest/directories/out\"}"));

        // The value 5 comes back as the type "5", the size 5 and the types "5", whatever name is
        // passed to the computed getters.
        Extension extension = Extension.fromJSONString("MapServer", "{\"\":5}");
        assertEquals("5", extension.getType());
        assertEquals(5, extension.getComputedMaxUploadFileSize("any"));
        assertEquals("5", extension.getComputedAllowedUploadFileTypes("any"));
        // Set as "OutputPath", the property reads back as "outputPath" inside the "" object of
        // toJSON.
        extension.setExtensionProperty("OutputPath", "/srv/out/kml");
        assertEquals("/srv/out/kml", extension.toJSON(false).getJSONObject("").getString("outputPath"));
        // With true, the path under /srv/out is rewritten: /srv/out/kml becomes
        // /rest/directories/out/kml.
        assertEquals("/rest/directories/out/kml", extension.toJSON(true).getJSONObject("").getString("outputPath"));
        assertThrows(AdminException.class, () -> Extension.fromJSONString("MapServer", "{}"));
    }
}
