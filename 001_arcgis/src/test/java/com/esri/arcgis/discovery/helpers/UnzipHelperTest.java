/*
 * Checks the order of calls that UnzipHelper keeps on one workspace folder. Unzipping or copying
 * fails before a source zip has been stored, and storing a stream leaves exactly one entry in the
 * folder. A second store, from an empty stream, fails with its own message, and cleanup empties
 * the folder again.
 */
package com.esri.arcgis.discovery.helpers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.CommonMessages;

class UnzipHelperTest {
    @TempDir
    Path dir;

    @Test
    void stepsRunOnlyInTheirOrderAndCleanupRemovesTheWorkspace() throws Exception {
        UnzipHelper helper = new UnzipHelper(dir.toString(), "model", null);
        // Nothing has been stored yet, so unzip must refuse with the "cannot proceed" message.
        Exception e = assertThrows(Exception.class, helper::unzipFileToFolder);
        assertEquals(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message(), e.getMessage());
        assertThrows(Exception.class, () -> helper.copyFolderToDestination(dir.resolve("dest").toString()));

        // Two bytes are enough, because only the copy into the workspace is checked, not the zip
        // content.
        helper.copySourceZipAsStream(new ByteArrayInputStream(new byte[] { 'P', 'K' }));
        assertEquals(1, dir.toFile().list().length);
        // The second store is refused with the source-stream message.
        e = assertThrows(Exception.class, () -> helper.copySourceZipAsStream(new ByteArrayInputStream(new byte[0])));
        assertEquals(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message(), e.getMessage());
        helper.cleanup();
        assertEquals(0, dir.toFile().list().length);
    }
}
