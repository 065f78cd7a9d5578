/*
 * Starts an embedded Tomcat on the loopback address with one servlet that answers every GET with
 * "ok" and puts BasicAuthFilter in front of every path. It then checks that a plain GET carrying
 * no credentials gets status 401 instead of reaching the servlet. The server is stopped and
 * destroyed in a finally block, so its port and threads are released even when the assertion
 * fails.
 */
package com.esri.arcgis.discovery.filters;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicAuthFilterTest {
    @TempDir
    Path dir;

    @Test
    void requestWithoutCredentialsIsRefused() throws Exception {
        Tomcat tomcat = new Tomcat();
        // Tomcat's work files go under the JUnit temporary folder, which is removed after the
        // test.
        tomcat.setBaseDir(dir.toString());
        // Port 0 lets the operating system pick a free port, and the real port is read back from
        // the connector after start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // An empty context path serves the root, and there is no document base because no static
        // files are served.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "ok", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write("ok");
            }
        });
        // Every request is mapped to the servlet, so a 401 can only come from the filter.
        context.addServletMappingDecoded("/*", "ok");
        FilterDef filter = new FilterDef();
        filter.setFilterName("auth");
        filter.setFilterClass(BasicAuthFilter.class.getName());
        context.addFilterDef(filter);
        FilterMap map = new FilterMap();
        map.setFilterName("auth");
        // The filter covers the same pattern, so it sees the request for "/x".
        map.addURLPattern("/*");
        context.addFilterMap(map);
        tomcat.start();
        try {
            URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/x");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // getResponseCode sends the request, and 401 shows the filter answered before the
            // servlet could write "ok".
            assertEquals(401, connection.getResponseCode());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
