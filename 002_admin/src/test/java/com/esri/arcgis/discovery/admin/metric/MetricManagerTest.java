/*
 * Checks the metric manager of a fresh site in two ways. First a metric's life: it is added, a
 * second one with the same name is refused, it is updated, an update of an unknown metric is
 * refused, and it is deleted. Then a usage report built from statistics written to disk, where the
 * report's time window and a machine filter together leave one slice of seven requests.
 */
package com.esri.arcgis.discovery.admin.metric;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricManagerTest {
    @TempDir
    Path dir;

    /**
     * Each metric built here names one service in a single query, so its report holds one entry,
     * keyed by that service name.
     */
    static Metric metric(String name, String service) {
        Metric metric = new Metric();
        metric.setName(name);
        // the report periods and metric types are hidden strings: "" is the last hour, and the request count
        metric.setSince("");
        metric.setMetricQueries(new MetricQuery[] { new MetricQuery(new String[] { service }, new String[] { "" }) });
        return metric;
    }

    static MetricManager site(Path dir) throws Exception {
        TestSites.open(dir);
        return MetricManager.getInstance();
    }

    @Test
    void metricsAreAddedListedUpdatedAndDeleted() throws Exception {
        MetricManager metrics = site(dir);
        metrics.addMetric(metric("usage", "maps/roads.MapServer"));
        // The name alone decides: a second usage metric is refused even though it names another
        // service.
        assertThrows(AdminException.class, () -> metrics.addMetric(metric("usage", "other")));
        Metric changed = metric("usage", "maps/roads.MapServer");
        changed.setAggregationInterval(30);
        // Only the aggregation interval differs, so reading it back as 30 shows the update took
        // effect.
        metrics.updateMetric(metrics.getMetric("usage"), changed);
        assertEquals(30, metrics.getAllMetrics()[0].getAggregationInterval());
        // The old metric must exist; none was never added.
        assertThrows(AdminException.class, () -> metrics.updateMetric(metric("none", "x"), changed));
        metrics.deleteMetric("usage");
        assertEquals(0, metrics.getAllMetrics().length);
    }

    @Test
    void usageReportTakesTheLastHourOfTheFilteredMachinesStatistics() throws Exception {
        MetricManager metrics = site(dir);
        // A random service name keeps this run's samples apart from any others in the statistics
        // directory.
        String service = "svc-" + UUID.randomUUID();
        StatisticsStore stats = new StatisticsStore(metrics.getStatConfig().getStatisticsDir());
        ServiceStatistics recent = new ServiceStatistics(service);
        recent.setTotalRequests(7);
        recent.getRunningInstancesStatistic().add(3);
        ServiceStatistics old = new ServiceStatistics(service);
        old.setTotalRequests(100);
        long now = System.currentTimeMillis();
        // One sample is five minutes old and one three hours old; only the recent one falls inside
        // the report's window, so the old 100 requests must not appear.
        stats.getWriter().write(now - 5 * 60 * 1000L, List.of(recent));
        stats.getWriter().write(now - 3 * 3600 * 1000L, List.of(old));
        // another machine's statistics, left out by the filter
        File mine = new File(stats.getPath(), IPUtil.getFQLocalHost());
        // Copying the local machine's folder under another name fakes a second machine holding the
        // same samples; the filter names only the local host, so the total stays 7 rather than 14.
        FileUtils.copyDirectory(mine, new File(stats.getPath(), "other-" + service));

        MetricReport report = metrics.getMetricReport(metric("usage", service), new Filter(List.of(IPUtil.getFQLocalHost())));
        ServiceStatistics[] slices = report.getConsolidatedData().get(service);
        assertEquals(1, slices.length);
        assertEquals(7, slices[0].getTotalRequests());
        // The running-instances statistic keeps the added value 3 as its maximum.
        assertEquals(3, (int) slices[0].getRunningInstancesStatistic().getMaximum());
        // rendered with the hidden names: "" keys, an empty time label and date, the CSV cells split by commas
        assertEquals(7, report.toJSON().getJSONArray("").getJSONArray(0).getJSONObject(0).getJSONArray("").getLong(0));
        assertEquals("," + service + ",7", report.toCSV());
        assertTrue(report.toHTML().endsWith("7"));
        // The fake machine's folder is removed so that later reads of the statistics directory do
        // not see a second machine.
        FileUtils.deleteDirectory(new File(stats.getPath(), "other-" + service));
    }
}
