/*
 * Drives the admin client and endpoint: a call with a malformed or null token is refused with an
 * invalid-token error, the endpoint's routes answer folder and service queries when called
 * directly, and a call to a machine that is not reached fails with an IOException somewhere in its
 * causes.
 */
package com.esri.arcgis.discovery.admin.client;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.util.HttpException;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminClientTest {
    @TempDir
    Path dir;

    @Test
    void endpointRefusesACallWithABadOrMissingToken() throws Exception {
        // The client calls go to the admin URL of the local machine registered on the new site.
        String adminURL = TestSites.open(dir).getServerMachineManager().registerServerMachine(IPUtil.getFQLocalHost()).getAdminURL();
        AdminEndpoint endpoint = new AdminEndpoint();
        endpoint.start();
        try {
            // A malformed token and a null one must fail alike: an HttpException as the cause and
            // a message led by the INVALID_TOKEN code name.
            for (String token : new String[] { "not-a-token", null }) {
                AdminClientException e = assertThrows(AdminClientException.class, () -> new AdminClient(adminURL, token).synchronizeWithSiteLocal());
                assertInstanceOf(HttpException.class, e.getCause());
                assertTrue(e.getMessage().startsWith(AgsadminLogCode.INVALID_TOKEN.name()), e.getMessage());
            }
        } finally {
            // Stopping the endpoint in finally keeps a failed assertion from leaving it running.
            endpoint.stop();
        }
    }

    /** The site's token manager can't be made here (its settings' names are hidden), so the routes are called directly. */
    @Test
    void routesAnswerTheSitesFoldersAndServices() throws Exception {
        ServiceManager services = TestSites.open(dir).getServiceManager();
        services.createFolder(new Folder("{\"folderName\": \"Maps\"}"));
        services.createService("Maps", new Service("{\"serviceName\": \"roads\", \"type\": \"MapServer\"}"), true);
        JSONArray folders = (JSONArray) AdminEndpoint.ROUTES.get("getFolderNames").handle(request(Map.of()));
        assertEquals(1, folders.length());
        assertEquals("Maps", folders.get(0));
        JSONArray inMaps = (JSONArray) AdminEndpoint.ROUTES.get("getServices").handle(request(Map.of("folderName", "Maps")));
        assertEquals("roads", new Service(inMaps.get(0).toString()).getName());
        // An empty folder name gives an empty array, although Maps holds a service.
        assertEquals(0, ((JSONArray) AdminEndpoint.ROUTES.get("getServices").handle(request(Map.of("folderName", "")))).length());
    }

    /**
     * Fakes a request with a dynamic proxy: any method call returns the parameter named by its
     * first argument, so the routes' single-argument lookups work and a name not in the map gives
     * null.
     */
    private static HttpServletRequest request(Map<String, String> parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(AdminClientTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> parameters.get(args[0]));
    }

    @Test
    void machineThatIsNotReachedFailsWithAnIOExceptionCause() {
        // A newly made admin URL has no endpoint started behind it, so the call cannot connect.
        AdminClientException e = assertThrows(AdminClientException.class,
                () -> new AdminClient(AdminEndpoint.newAdminURL(), "token").registerRelationalDatastoreTypeLocal("type"));
        assertTrue(ExceptionUtil.contains(e, IOException.class));
    }
}
