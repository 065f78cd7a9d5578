/*
 * Checks two background duties of a site. The directory cleaner removes folders from the jobs
 * directory once they are old enough. The licence check refuses to pass without a licence and runs
 * on a recurring thread. Each test finds its named thread through Thread.getAllStackTraces, so it
 * passes only once the manager has started that thread.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.TestSites;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemJobsTest {
    @TempDir
    Path dir;

    @Test
    void siteCleansItsJobsDirectoryOfTheJobFoldersWhoseTimeIsUp() throws Exception {
        SystemManager system = TestSites.open(dir).getSystemManager();
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ServerDirectoryCleaner")));
        File jobs = new File(system.getAllDirectories(ServerDirectoryType.JOBS)[0].getDirectoryPath());
        File old = new File(jobs, "j-old");
        File fresh = new File(jobs, "j-new");
        old.mkdirs();
        fresh.mkdirs();
        // One folder is two hours old and the other is current, so the cleaner's age limit must
        // lie between these two ages.
        old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L);
        fresh.setLastModified(System.currentTimeMillis());

        ServerDirectoryCleaner.cleanJobsDirectories();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    void licenceCheckRefusesWithoutALicenceAndRunsPeriodically() {
        LicenseManager licenses = LicenseManager.getInstance();
        AdminException e = assertThrows(AdminException.class, licenses::checkLicense);
        assertTrue(e.getMessage().startsWith(AgsadminLogCode.LICENSE_NOT_FOUND.name()));

        // the periodic task catches the refusal and logs it (at debug level, below the default level)
        new LicenseCheckTask(licenses).run();
        // Only after start does a thread named LicenseCheck exist; calling run directly creates
        // none.
        licenses.start();
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("LicenseCheck")));
    }
}
