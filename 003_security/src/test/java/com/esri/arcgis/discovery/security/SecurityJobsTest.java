/*
 * Checks that StreamManager pipes the body of a POST into the response of a waiting GET, both
 * filed under the key "token". A local Tomcat serves both requests. doGet registers its response
 * with writeToResponse and then waits so the response stays open, while doPost hands its request
 * to readFromRequest. The test starts the GET on another thread and then retries the POST every 50
 * ms, up to 100 times, until it gets 200, because the two requests race. The GET must then return
 * the POST's content type and body.
 */
package com.esri.arcgis.discovery.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.security.manager.StreamManager;

class SecurityJobsTest {
    @TempDir
    Path dir;

    @Test
    void oneRequestsBodyIsPipedIntoAnothersResponse() throws Exception {
        StreamManager streams = new StreamManager();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(dir.toString());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "pipe", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                streams.writeToResponse("token", resp);
                try {
                    // Keeps the servlet thread, and so the response, open until piping for "token"
                    // finishes or 10 seconds pass; an interrupt just ends the wait.
                    streams.await("token", 10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }

            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
                try {
                    streams.readFromRequest("token", req);
                } catch (Exception e) {
                    // Wrapping the failure makes Tomcat answer with an error status, which the
                    // retry loop sees as not 200.
                    throw new ServletException(e);
                }
            }
        });
        context.addServletMappingDecoded("/*", "pipe");
        tomcat.start();
        try {
            String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
            CompletableFuture<String> piped = CompletableFuture.supplyAsync(() -> {
                try {
                    HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
                    // The content type is read along with the body, to show that the header is
                    // carried across too.
                    return get.getContentType() + " " + new String(get.getInputStream().readAllBytes());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            int status = 0;
            for (int i = 0; i < 100 && status != 200; i++) {
                HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
                post.setDoOutput(true);
                post.setRequestProperty("Content-Type", "text/plain");
                post.getOutputStream().write("merged body".getBytes());
                status = post.getResponseCode();
                if (status != 200) Thread.sleep(50);
            }
            assertEquals(200, status);
            // Bounded at 10 seconds, so a pipe that never closes fails the test instead of hanging
            // it.
            assertEquals("text/plain merged body", piped.get(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
