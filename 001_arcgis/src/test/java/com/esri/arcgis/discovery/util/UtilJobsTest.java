/*
 * Checks the small utilities one by one: service name building and checks, ExpiringMap purging and
 * renewal, ETag files, the running table's counts, TimeSpan splitting and overlap, JSON
 * conversions, cause-chain searches, process helpers, and XML text reading. The tests that need
 * files use the temporary directory; the ExpiringMap tests poll or sleep and shut each map down at
 * the end, and the process tests run sh and echo.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.rmi.ConnectException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.XMLUtil;

class UtilJobsTest {
    @TempDir
    Path dir;

    @Test
    void serviceNamesAreBuiltAndValidated() throws Exception {
        // The full name starts with its folder.
        assertTrue(ServiceNameBuilder.buildFQServiceName("Maps", "Roads", "MapServer").startsWith("Maps"));
        // With null folder and type, the full name is just the service name.
        assertEquals("Roads", ServiceNameBuilder.buildFQServiceName(null, "Roads", null));
        // The key is the lowercase of the full name.
        assertEquals(ServiceNameBuilder.buildFQServiceName("A", "B", "C").toLowerCase(), ServiceNameBuilder.buildFQServiceNameKey("A", "B", "C"));
        ServiceNameBuilder.validateServiceName("Roads");
        // An empty folder name passes the check, while an empty service name fails it.
        ServiceNameBuilder.validateFolderName("");
        Exception e = assertThrows(Exception.class, () -> ServiceNameBuilder.validateServiceName(""));
        // The message starts with the code name, followed by the EMPTY_NAME text.
        assertTrue(e.getMessage().startsWith("INVALID_SVC_NAME " + CommonLogCode.EMPTY_NAME.message()));
        assertThrows(NullPointerException.class, () -> ServiceNameBuilder.buildFQServiceName("A", null, "C"));
    }

    @Test
    void expiringMapPurgesEntriesAfterTheirTime() throws Exception {
        List<String> purged = new CopyOnWriteArrayList<>();
        // Entries live 50 ms; the purge callback receives each purged value.
        ExpiringMap<String, String> map = new ExpiringMap<>(50, purged::add);
        map.put("k", "v");
        assertEquals("v", map.get("k"));
        // The test polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && map.containsKey("k"); i++) Thread.sleep(20);
        assertFalse(map.containsKey("k"));
        // The value was handed to the callback exactly once.
        assertEquals(List.of("v"), purged);
        map.shutdown();
        // A negative lifetime is rejected.
        assertThrows(IllegalArgumentException.class, () -> new ExpiringMap<String, String>(-1, v -> { }));
    }

    @Test
    void expiringMapTimesAKeyFromItsLatestPut() throws Exception {
        // Lifetime 1000 ms: the first put is at 0 ms and returns no old value.
        ExpiringMap<String, String> map = new ExpiringMap<>(1000, v -> { });
        assertNull(map.put("k", "v1"));
        Thread.sleep(600);
        // At about 600 ms the second put returns v1 and starts the key's time again.
        assertEquals("v1", map.put("k", "v2"));
        Thread.sleep(600);
        // At about 1200 ms the key is only about 600 ms past its latest put, so it is still there.
        assertEquals("v2", map.get("k"));
        map.shutdown();
    }

    @Test
    void eTagsAreWrittenComparedAndDeleted() throws Exception {
        String folder = dir.toString();
        // writeETag returns the tag it wrote, so reading it back gives the same number.
        long tag = ETagUtil.writeETag(folder, "services");
        assertEquals(tag, ETagUtil.readETag(folder, "services"));
        assertTrue(ETagUtil.areETagsEqual(folder, "services", tag));
        assertFalse(ETagUtil.areETagsEqual(folder, "services", tag + 1));
        ETagUtil.deleteETag(folder, "services");
        assertFalse(ETagUtil.eTagExists(folder, "services"));
    }

    @Test
    void runningTableCountsRegisteredInstances() throws Exception {
        EJBRunningTable table = new EJBRunningTable("Maps", "Roads", "MapServer", dir.toString());
        table.createTable();
        table.registerInstance("ctx-1", "instance-1");
        table.registerInstance("ctx-2", "instance-2");
        // Two registrations count as 2 attempts; deleteTable brings the count back to 0.
        assertEquals(2, table.getNumAttempts());
        table.deleteTable();
        assertEquals(0, table.getNumAttempts());
        // The started flag is static and not tied to any table.
        EJBRunningTable.setServicesStarted(true);
        assertTrue(EJBRunningTable.areServicesStarted());
    }

    @Test
    void timeSpansSplitAndOverlap() throws Exception {
        // The span covers 0 to 600000 ms, which is ten minutes.
        TimeSpan span = new TimeSpan(600000L, 0L);
        assertEquals(0, span.startTime());
        assertEquals(600000, span.size());
        // Ten minutes in 3-minute parts gives three full parts and a one-minute remainder, so 4
        // parts, and the third starts at 2 × 180000 = 360000.
        TimeSpan[] parts = span.splitByMinutes(3);
        assertEquals(4, parts.length);
        assertEquals(360000, parts[2].startTime());
        // Neighbouring parts count as overlapping, since part 1 ends where part 2 starts; parts 0
        // and 2 do not touch.
        assertTrue(parts[1].overlaps(parts[2]));
        assertFalse(parts[0].overlaps(parts[2]));
        // The end point itself is included.
        assertTrue(span.includes(600000));
        assertEquals(5, span.split(5).length);
        // Two months cut into 30-day parts gives two parts.
        assertEquals(2, new TimeSpan(0L, 2 * TimeSpan.ONE_MONTH).splitByMinutes(30 * 24 * 60).length);
        // A zero-minute part size throws.
        assertThrows(Exception.class, () -> span.splitByMinutes(0));
    }

    @Test
    void jsonHelpersConvert() {
        JSONObject json = new JSONObject("{\"a\": \"1\", \"n\": 3, \"f\": true}");
        // toMap turns every value into a string: 3 becomes "3" and true becomes "true".
        assertEquals(Map.of("a", "1", "n", "3", "f", "true"), JSONUtil.toMap(json));
        assertEquals(3, JSONUtil.getIntProperty(json, "n"));
        // A missing int property gives −1.
        assertEquals(-1, JSONUtil.getIntProperty(json, "none"));
        assertTrue(JSONUtil.getBooleanProperty(json, "f"));
        JSONArray array = JSONUtil.convertStringArrayToJsonArray(new String[] { "x", "y" });
        assertEquals("x; y", JSONUtil.formatArray(array, "; "));
        assertEquals(List.of("x", "y"), JSONUtil.getListFromJsonArray(array));
    }

    @Test
    void causeChainsAreSearched() {
        // Cause chain: ExecutionException, then RuntimeException "outer", then ConnectException.
        Exception e = new ExecutionException(new RuntimeException("outer", new ConnectException("Refused here")));
        assertTrue(ExceptionUtil.contains(e, ConnectException.class));
        assertFalse(ExceptionUtil.contains(e, IllegalStateException.class));
        assertTrue(ExceptionUtil.isConnectException(e));
        // The message match ignores case: "REFUSED" finds "Refused here".
        assertTrue(ExceptionUtil.containsMessage(e, "REFUSED"));
        // getActualCause unwraps only the ExecutionException and stops at "outer", not at the
        // deepest cause.
        assertEquals("outer", ExceptionUtil.getActualCause(e).getMessage());
    }

    @Test
    void commandsAreRunAndTheirOutputRead() {
        // The command's output is parsed as an int; output that does not parse gives the default
        // −1.
        assertEquals(42, ProcessUtil.runIntCommand(new String[] { "sh", "-c", "echo 42" }, -1));
        assertEquals(-1, ProcessUtil.runIntCommand(new String[] { "sh", "-c", "echo none" }, -1));
        assertTrue(ProcessUtil.runCommand("echo hello").contains("hello"));
        assertFalse(ProcessUtil.getProcessID().isEmpty());
        String self = ProcessHandle.current().info().commandLine().orElseThrow();
        // Searching with this JVM's own command line finds its own pid.
        assertTrue(ProcessUtil.getJAVAProcessPIDUsingCommandLine(self).contains((int) ProcessHandle.current().pid()));
        // An empty command line matches no process.
        assertTrue(ProcessUtil.getJAVAProcessPIDUsingCommandLine("").isEmpty());
    }

    @Test
    void processOutputIsAllCopiedWhenTheWaitReturns() throws Exception {
        // Each write sleeps 300 ms, so copying the output finishes well after the echo process
        // exits.
        ByteArrayOutputStream slowBuffer = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                super.write(b, off, len);
            }
        };
        ProcessUtil.waitForProcessExec(new ProcessBuilder("echo", "done"), slowBuffer);
        // The wait returns only after the slow copy has finished, so the full line is in the
        // buffer.
        assertEquals("done\n", slowBuffer.toString());
    }

    @Test
    void portalXmlStringsAndEmptyOrSplitTextsAreRead() throws Exception {
        org.w3c.dom.Document doc = XMLUtil.createXMLDocumentFromString(
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><R><A>\u00e9</A><A/><A>x<![CDATA[y]]></A></R>");
        assertEquals(List.of("\u00e9", "", "xy"), XMLUtil.getTextContentOfChildElements(doc.getDocumentElement(), "A"));
    }
}
