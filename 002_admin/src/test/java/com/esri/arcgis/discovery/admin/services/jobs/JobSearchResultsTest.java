/*
 * Checks that job search results serialise to JSON listing only the jobs that have an id, and that
 * job statistics report their succeeded count.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.json.JSONArray;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JobSearchResultsTest {
    /** The JSON keys are hidden strings, now all "": the object keeps the entry put last. */
    @Test
    void searchResultsListEachJobWithItsStatusAndStatisticsCountJobs() {
        // Of the four entries, the null and the job with a null id are left out, so two results
        // remain, in input order.
        JobSearchResults search = new JobSearchResults().setQuery(new JobSearchQuery()).setTotalNumberOfHits(2)
                .setSearchResults(Arrays.asList(new EsriJob("j1", "SUCCEEDED"), null, new EsriJob(null, "x"),
                        new EsriJob("j2", "FAILED")));

        JSONArray results = JobSearchResults.toJSON(search).getJSONArray("");
        assertEquals(2, results.length());
        assertEquals("SUCCEEDED", results.getJSONObject(0).getString("j1"));
        assertEquals("FAILED", results.getJSONObject(1).getString("j2"));
        assertEquals(3, JobStatistics.toJSON(new JobStatistics().setNumberOfJobsSucceeded(3)).getInt(""));
    }
}
