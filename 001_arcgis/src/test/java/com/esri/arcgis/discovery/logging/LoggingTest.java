/*
 * Tests the logging paths: a shared logger that prints coded messages to the console when no log
 * service is reachable, a LogService run in a temporary directory that writes its settings,
 * applies configurations, filters messages by level and sums statistics, and the formatting and
 * code filtering of single LogMessages. The console tests replace System.out, poll for the text
 * and always restore the stream. readAll joins every file under a directory so that the checks
 * need no file names.
 */
package com.esri.arcgis.discovery.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class LoggingTest {
    @TempDir
    Path dir;

    @Test
    void loggerWritesCodedMessagesToTheConsoleWithoutALogService() throws Exception {
        Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
        // The admin and server getters give the same logger instance.
        assertSame(logger, LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir()));
        assertTrue(logger.isLoggable(Level.SEVERE));
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An auto-flushing stream makes printed lines visible in the buffer straight away.
        System.setOut(new PrintStream(printed, true));
        try {
            // The parameters '/' and 7 show up in the line as "/7", followed by the extra text.
            logger.log(Level.SEVERE, CommonLogCode.ILLEGAL_CHAR_IN_NAME.params('/', 7), "extra");
            // The output may appear after log returns, so the test polls for up to 100 × 50 ms = 5
            // s.
            for (int i = 0; i < 100 && !printed.toString().contains("extra"); i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(old);
        }
        assertTrue(printed.toString().contains("ILLEGAL_CHAR_IN_NAME /7 extra"), printed.toString());
        // The console output is also expected to carry the LOG_SVC_CONNXN_FAIL message.
        assertTrue(printed.toString().contains(CommonLogCode.LOG_SVC_CONNXN_FAIL.message()));
    }

    @Test
    void logServiceWritesLogFilesItsSettingsAndStatistics() throws Exception {
        String settings = dir.resolve("log-settings.json").toString();
        String logs = dir.resolve("logs").toString();
        String stats = dir.resolve("stats").toString();
        LogService service = new LogService(settings, logs, stats, IPUtil.getFQLocalHost(), LogServiceType.SERVER);
        // The reported log directory ends with a separator.
        assertEquals(logs + File.separator, service.getConfiguration().getLogDir());
        assertTrue(new File(settings).isFile());

        LogConfig config = LogConfig.defaultLogConfig(logs, stats);
        // Statistics settings are cleared in both configurations applied below.
        config.setStatConfig(null);
        config.setLogLevel(Level.FINE);
        config.setLicenseInfo("{}");
        service.configure(config);
        assertEquals(Level.FINE, service.getConfiguration().getLogLevel());
        assertEquals("{}", service.getConfiguration().getLicenseInfo());
        // A second configuration replaces the first; its file count then shows in the service's
        // configuration.
        LogConfig counted = LogConfig.defaultLogConfig(logs, stats);
        counted.setStatConfig(null);
        counted.setLogLevel(Level.FINE);
        counted.setMaxLogFileCount(5);
        service.configure(counted);
        assertEquals(5, service.getConfiguration().getMaxLogFileCount());

        LogMessage message = new LogMessage();
        message.setLevel(Level.FINE);
        message.setCode(1234);
        message.setSource("svc");
        message.setMessage("written to the file");
        // A message at the configured level is logged, and log returns its level.
        assertEquals(Level.FINE, service.log(message));
        // DEBUG is below the configured FINE, so this text must not reach the files.
        message.setLevel(Level.DEBUG);
        message.setMessage("below the level");
        service.log(message);

        ServiceStatistics stats1 = new ServiceStatistics("Maps/Roads.MapServer");
        stats1.setTotalRequests(2);
        // Two statistics for the same source, the second copied from the first, each with 2
        // requests, add up to the 4 checked below.
        service.addStatistics(List.of(stats1, new ServiceStatistics(stats1)));
        service.flushStatistics();
        // The service is stopped before its files are read.
        service.stop();

        String logText = readAll(Path.of(logs));
        assertTrue(logText.contains("written to the file"), logText);
        assertFalse(logText.contains("below the level"));
        String statsText = readAll(Path.of(stats));
        // After trimming, the statistics output is expected to parse as a single JSON object.
        JSONObject line = new JSONObject(statsText.trim());
        assertEquals("Maps/Roads.MapServer", line.getString("source"));
        assertEquals(4, line.getInt("totalRequests"));
    }

    /**
     * Files are joined in walk order; the lambda wraps read failures because it cannot throw
     * checked exceptions.
     */
    private static String readAll(Path root) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).map(p -> {
                try {
                    return Files.readString(p);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.joining());
        }
    }

    @Test
    void logMessageLineAndQueryFilterByCode() {
        LogMessage message = new LogMessage();
        message.setLevel(Level.WARNING);
        message.setCode(42);
        message.setSource("");
        message.setMessage("first line\nsecond line");
        String line = message.toString();
        assertTrue(line.contains("WARNING") && line.contains("42") && line.contains("second line"));
        // shortMessage keeps only the text before the first line break.
        assertEquals("first line", message.shortMessage());

        // An empty filter lets any message through.
        assertTrue(new LogQueryFilter("{}", LogQueryType.SERVER).doesMessagePass(message));
        LogQueryFilter filter = new LogQueryFilter("{\"\": [42]}", LogQueryType.SERVER);
        // The code list [42] becomes the set {42}, so code 7 then fails the filter.
        assertEquals(Set.of(42), filter.getCodes());
        message.setCode(7);
        assertFalse(filter.doesMessagePass(message));
    }
}
