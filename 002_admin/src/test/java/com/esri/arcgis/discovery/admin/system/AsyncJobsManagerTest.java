/*
 * Exercises the asynchronous job manager against a site opened in a temporary folder. Three
 * operations are submitted as jobs: one writes a result, one reports progress and then waits to be
 * cancelled, and one is invoked without its argument so that it fails. The static helpers either
 * run on a job's thread or poll from the test thread. The assertions then check each job's status,
 * result, name, messages and errors, and the listing of all jobs.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.TestSites;


import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncJobsManagerTest {
    @TempDir
    Path dir;

    /** An operation that reports its progress from the job's thread, then waits until it is cancelled. */
    static void stepThenWaitForCancel() throws Exception {
        // The total is set before the step counter is incremented, so progress reads as 1 of 2.
        AsyncJobsManager.writeAsyncJobTotalStepCount(2);
        AsyncJobsManager.incrementAsyncJobStepCount();
        AsyncJobsManager.writeAsyncJobMessage("step 1 of 2");
        // Polled every 50 ms, so this loop ends only after cancelJob has been called on the job.
        while (!AsyncJobsManager.isJobCancelled(false)) {
            Thread.sleep(50);
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 checks at 100 ms intervals, about 10 seconds; the final assertTrue fails the
        // test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void operationsRunAsJobsThatReportProgressAndCanBeCancelled() throws Exception {
        TestSites.open(dir);
        AsyncJobsManager jobs = AsyncJobsManager.getInstance();
        Method writeResult = AsyncJobsManager.class.getMethod("writeAsyncJobResult", Object.class);

        // the operation writes its result, which only a thread running as a job does
        String done = jobs.submitOperation("report", null, writeResult, "done");
        String waiting = jobs.submitOperation("wait", null, AsyncJobsManagerTest.class.getDeclaredMethod("stepThenWaitForCancel"));
        // called without its argument: the failure has no cause
        String failed = jobs.submitOperation("broken", null, writeResult);

        await(() -> jobs.getJobStatus(done) == AsyncJobStatus.COMPLETED);
        assertEquals("done", AsyncJobsManager.getAsyncJobResult(done));
        assertEquals("report", AsyncJobsManager.getAsyncJobName(done));
        // The test thread runs no job, so this write leaves the finished job's result at "done".
        AsyncJobsManager.writeAsyncJobResult("not a job");
        assertEquals("done", AsyncJobsManager.getAsyncJobResult(done));

        await(() -> jobs.getJobMessages(waiting).length == 1);
        assertEquals("step 1 of 2", jobs.getJobMessages(waiting)[0]);
        assertEquals(AsyncJobStatus.EXECUTING, jobs.getJobStatus(waiting));
        jobs.cancelJob(waiting);
        await(() -> jobs.getJobStatus(waiting) == AsyncJobStatus.CANCELLED);

        // A failed invocation still ends as COMPLETED; the failure shows only as one error and no
        // available result.
        await(() -> jobs.getJobStatus(failed) == AsyncJobStatus.COMPLETED);
        assertEquals(1, jobs.getJobErrors(failed).length);
        assertFalse(jobs.isResultAvailable(failed));
        assertEquals(Set.of(done, waiting, failed), Set.of(jobs.getAllAsyncJobs()));
    }
}
