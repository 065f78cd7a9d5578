package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncJobsManagerTest {
    @TempDir
    Path dir;

    @Test
    void operationRunsAsAJobOnItsOwnThreadAndItsStatusAndResultAreKept() throws Exception {
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigStore.class.getName());
        conn.setConnectionString(dir.toString());
        SiteManager site = SiteManager.openSite(conn);
        AsyncJobsManager jobs = AsyncJobsManager.getInstance();
        jobs.initialize(site.getConfigStore(), site);

        // the operation writes its result, which only a thread running as a job does
        String jobId = jobs.submitOperation("report", null, AsyncJobsManager.class.getMethod("writeAsyncJobResult", Object.class), "done");
        for (int i = 0; i < 100 && jobs.getJobStatus(jobId) != AsyncJobStatus.COMPLETED; i++) {
            Thread.sleep(100);
        }
        assertEquals(AsyncJobStatus.COMPLETED, jobs.getJobStatus(jobId));
        assertEquals("done", AsyncJobsManager.getAsyncJobResult(jobId));
        assertEquals("report", AsyncJobsManager.getAsyncJobName(jobId));
        assertArrayEquals(new String[] { jobId }, jobs.getAllAsyncJobs());
        AsyncJobsManager.writeAsyncJobResult("not a job");
        assertEquals("done", AsyncJobsManager.getAsyncJobResult(jobId));
    }
}
