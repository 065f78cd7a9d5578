/*
 * Tests the JobsUtil helpers on a temporary job directory. They list job folders by modification
 * time, read a status file and a results file, and return a file's modified and creation times.
 */
package com.esri.arcgis.discovery.admin.services.jobs.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobsUtilTest {
    @TempDir
    Path dir;

    /** The marker before a results file's JSON is a hidden string, now "": the JSON starts after the first character. */
    @Test
    void jobFoldersOldestFirstAndAJobsStatusResultsAndTimesAreRead() throws Exception {
        File newer = Files.createDirectory(dir.resolve("j1")).toFile();
        File older = Files.createDirectory(dir.resolve("j2")).toFile();
        // The newer folder is created first, so only these set times, 2,000,000 ms against
        // 1,000,000 ms, decide the listing order.
        newer.setLastModified(2000000L);
        older.setLastModified(1000000L);
        Files.writeString(dir.resolve("status"), "4");
        Files.writeString(dir.resolve("results"), "#{\"out\":1}");

        // Oldest first: j2 at 1,000,000 ms comes before j1 at 2,000,000 ms.
        assertEquals(Arrays.asList("j2", "j1"), JobsUtil.getFileNamesInDirectory(dir.toString()));
        assertEquals('4', JobsUtil.readStatus(dir.resolve("status").toFile()));
        // A missing status file gives -1 rather than an exception.
        assertEquals(-1, JobsUtil.readStatus(dir.resolve("none").toFile()));
        assertEquals(1, JobsUtil.readResults(dir.resolve("results").toFile()).getInt("out"));
        // A missing results file gives null.
        assertNull(JobsUtil.readResults(dir.resolve("none").toFile()));
        assertEquals(2000000L, JobsUtil.getLastModifiedTimeAsEpoch(newer));
        // The creation time is only checked to be positive, because the file system sets it.
        assertTrue(JobsUtil.getCreationTimeAsEpoch(newer) > 0);
    }
}
