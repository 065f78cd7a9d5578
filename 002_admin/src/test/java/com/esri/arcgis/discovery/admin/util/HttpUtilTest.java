/*
 * Tests HttpUtil's request helpers against an embedded Tomcat on a free loopback port that echoes
 * each request back as JSON. The host is started once for the class and stopped after all tests,
 * so the static folder, server and url are shared by every test. Each test sends through one
 * helper and reads the echoed method and values to see what arrived: a GET with parameters, or a
 * POST of properties, files or streams. The last two tests check the helper that judges a reply's
 * status and the helper that tells whether a URL answers at all.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpUtilTest {
    @TempDir
    static Path dir;
    static Tomcat tomcat;
    static String url;

    /** A host that answers every request with JSON: its method, and its parameters or parts (UTF-8) by name. */
    @BeforeAll
    static void startHost() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(dir.toString());
        // Port 0 lets the system pick a free port, which is read back after start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "echo", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
                // Set before any parameter is read, so form values such as café decode as UTF-8.
                req.setCharacterEncoding("UTF-8");
                JSONObject reply = new JSONObject().put("method", req.getMethod());
                // String.valueOf turns a missing content type, as on a GET, into "null" instead of
                // calling startsWith on null.
                if (String.valueOf(req.getContentType()).startsWith("multipart/")) {
                    for (Part part : req.getParts()) {
                        // Part bytes are decoded with the platform default charset.
                        reply.put(part.getName(), new String(part.getInputStream().readAllBytes()));
                    }
                }
                // For a multipart request Tomcat also exposes text parts as parameters, decoded
                // with the UTF-8 encoding set above.
                for (String name : Collections.list(req.getParameterNames())) {
                    reply.put(name, req.getParameter(name));
                }
                resp.getWriter().write(reply.toString());
            }
        }).setMultipartConfigElement(new MultipartConfigElement(""));
        context.addServletMappingDecoded("/*", "echo");
        tomcat.start();
        url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/admin";
    }

    @AfterAll
    static void stopHost() throws Exception {
        // stop followed by destroy frees the connector's port and the container.
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void postsPropertiesAndReadsTheJsonReply() throws Exception {
        JSONObject reply = HttpUtil.postPropsToURL(url, new HashMap<String, String>(Map.of("service", "maps")), null, null);
        assertEquals("POST", reply.getString("method"));
        assertEquals("maps", reply.getString("service"));
    }

    @Test
    void getsJsonFromAUrlWithItsParameters() throws Exception {
        // q holds a space and an ampersand; getting them back intact shows the helper encodes
        // parameter values.
        JSONObject reply = HttpUtil.getFromURL(url, List.of(new BasicNameValuePair("f", "json"), new BasicNameValuePair("q", "a b&c")),
                Map.of("Accept", "application/json"));
        assertEquals("GET", reply.getString("method"));
        assertEquals("json", reply.getString("f"));
        assertEquals("a b&c", reply.getString("q"));
    }

    @Test
    void postsAFileAsAPart() throws Exception {
        Path file = Files.writeString(dir.resolve("a.txt"), "contents");
        JSONObject reply = HttpUtil.postFilesToURL(url, Map.of("file", file.toString()), null, null, null);
        assertEquals("contents", reply.getString("file"));
    }

    @Test
    void postsNonAsciiValuesBesideFilesAndStreams() throws Exception {
        Path file = Files.writeString(dir.resolve("b.txt"), "contents");
        Map<String, String> props = new HashMap<String, String>(Map.of("name", "café"));
        assertEquals("café", HttpUtil.postFilesToURL(url, Map.of("file", file.toString()), props, null, null).getString("name"));
        Map<String, InputStream> streams = Map.of("in", new ByteArrayInputStream("contents".getBytes()));
        assertEquals("café", HttpUtil.postInputStreamToURL(url, streams, props, null, null).getString("name"));
    }

    @Test
    void errorReplyIsRaisedNamingTheHost() throws Exception {
        HttpUtil.assertResponseSuccess(new JSONObject().put("result", true), url);
        // the status field holding the error value, under the names the code reads (hidden strings: both "")
        Exception e = assertThrows(Exception.class, () -> HttpUtil.assertResponseSuccess(new JSONObject().put("", ""), url));
        // The error message must name the url, so a failing host can be identified.
        assertTrue(e.getMessage().contains(url));
    }

    @Test
    void urlIsAliveOnlyWhereAHostListens() throws Exception {
        assertTrue(HttpUtil.isURLAlive(url));
        int deadPort;
        // A port just freed has no listener, so isURLAlive must report false rather than throw.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        assertFalse(HttpUtil.isURLAlive("http://127.0.0.1:" + deadPort + "/admin"));
    }
}
