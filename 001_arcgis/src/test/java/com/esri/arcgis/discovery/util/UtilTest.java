/*
 * Tests the util helpers and Version by what callers can observe: retry loops, XML reading and
 * querying, stream copying, CSV parsing, stack dumps, daemon threads, stopwatch averaging and
 * version output. Tests that capture printed output swap System.out and restore it in a finally
 * block, so later tests still print to the console.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.esri.arcgis.discovery.Version;

class UtilTest {
    /**
     * JUnit gives each test a fresh temporary directory, which holds the XML and CSV files written
     * below.
     */
    @TempDir
    Path dir;

    @Test
    void retryUntilStopsWhenTheConditionHoldsAndFailsWithTheLastCause() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The condition first holds on the third call, so retryUntil must stop there; going on to
        // the limit of 5 would leave the count at 5.
        CallableUtil.retryUntil(5, 1, "never", () -> calls.incrementAndGet() == 3);
        assertEquals(3, calls.get());

        // Both attempts fail, so the exception carries the message that was passed in.
        Exception e = assertThrows(Exception.class, () -> CallableUtil.retryUntil(2, 1, "gave up", () -> false));
        assertEquals("gave up", e.getMessage());
        // retryUntil2 keeps the callable's last exception as the cause of the one it throws.
        e = assertThrows(Exception.class,
                () -> CallableUtil.retryUntil2(2, 1, "gave up", () -> { throw new IllegalStateException("boom"); }));
        assertEquals("boom", e.getCause().getMessage());
    }

    @Test
    void xmlFileIsReadAndQueried() throws Exception {
        Path file = dir.resolve("svc.xml");
        Files.writeString(file, "<Service><Properties><A>1</A><B>two</B></Properties></Service>");
        Document doc = XMLUtil.openXMLDocument(file.toString());
        NodeList props = (NodeList) XMLUtil.runXPathQuery("/Service/Properties/*", doc, XPathConstants.NODESET);
        assertEquals(Map.of("A", "1", "B", "two"), XMLUtil.extractProperties(props));
        List<Element> children = XMLUtil.getChildElements(doc.getDocumentElement(), "Properties");
        assertEquals(1, children.size());
        // A missing file gives null, not an exception.
        assertNull(XMLUtil.openXMLDocument(dir.resolve("missing.xml").toString()));
        Element root = XMLUtil.createNewXMLDocument("Root").getDocumentElement();
        assertEquals("v", XMLUtil.createChildElement(root, "K", "v").getTextContent());
        // The prolog names ISO-8859-1 but the text is already a Java string; the é must come back
        // as the same character.
        Document latin = XMLUtil.createXMLDocumentFromString("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><A>\u00e9</A>");
        assertEquals("\u00e9", latin.getDocumentElement().getTextContent());
    }

    @Test
    void streamIsCopiedAndRead() throws Exception {
        // 5000 bytes whose values wrap every 256 (i = 257 stores 1), so a dropped or reordered
        // chunk changes the array.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeToStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        assertArrayEquals(data, StreamUtil.readBytesFromStream(new ByteArrayInputStream(data)));
        // A null stream must raise NullPointerException.
        assertThrows(NullPointerException.class, () -> StreamUtil.readBytesFromStream(null));
    }

    @Test
    void csvParserNeedsAnOpenSourceAndSkipsBlankLines() throws Exception {
        CSVUtil csv = new CSVUtil();
        // Before parse opens a file, asking for tokens throws.
        assertThrows(Exception.class, csv::getNextTokens);
        Path file = dir.resolve("a.csv");
        // One empty line and one of spaces only: both are skipped, so the first read already gives
        // null.
        Files.writeString(file, "\n  \n");
        csv.parse(file.toString());
        assertNull(csv.getNextTokens());
        csv.close();
    }

    @Test
    void stackDumpsAndDaemonThreads() {
        assertTrue(ThreadUtil.getStackTrace().contains("stackDumpsAndDaemonThreads"));
        String only = ThreadUtil.getStackTrace("com.esri");
        assertTrue(only.contains("UtilTest.stackDumpsAndDaemonThreads"));
        // The prefix keeps frames from this package and drops JDK frames such as those of
        // java.lang.Thread.
        assertFalse(only.contains("java.lang.Thread"));
        assertTrue(ThreadUtil.getStackTraceForAllThreads().contains(Thread.currentThread().getName()));
        ThreadFactory factory = ThreadUtil.getDaemonThreadFactory();
        // Daemon threads do not keep the JVM running after the main threads end.
        assertTrue(factory.newThread(() -> { }).isDaemon());
    }

    @Test
    void stopwatchAveragesStoredTimesWithoutTruncating() throws Exception {
        Stopwatch watch = new Stopwatch();
        for (int i = 0; i < 3; i++) {
            // Three timings of about 1 ms each are stored under the one key "s".
            watch.startNano();
            Thread.sleep(1);
            watch.stopNano();
            watch.storeElapsedTime("s");
        }
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            watch.printStoredValues();
        } finally {
            System.setOut(old);
        }
        double sum = 0;
        // The second space-separated field of each printed line is a stored value; the average
        // must match their mean in floating point, e.g. 1, 2, 2 give 1.667, not 1.
        for (String line : printed.toString().trim().split("\\R")) sum += Long.parseLong(line.split(" ")[1]);
        assertEquals(sum / 3, watch.avgOfStoredValues(), 1e-9);
    }

    @Test
    void versionPrintsTwoLines() {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // With limit -1 the empty part after the final line break is kept, so two printed lines
        // split into 3 parts.
        String[] lines = printed.toString().split("\\R", -1);
        assertEquals(3, lines.length);
        assertTrue(lines[1].endsWith(Version.BUILD));
    }
}
