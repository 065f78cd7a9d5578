/*
 * Drives the AppServer instance on a temporary site. Before each test the local machine is
 * registered, a "maps" folder is stored and the server is started; after each test it is stopped.
 * Helpers store services with a given state, pool maximum and wait time, build "<Ping/>" SOAP
 * requests that carry a delay in an env property, and unwrap SOAP responses. The tests cover start
 * and stop state, deploying and undeploying, the bulk start and clean of services, a pool filling
 * up until a queued request times out, a GP job request with its job helper, and catalog WSDL
 * answers together with jar loading.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.GPServerHelperWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.RemoteCatalog;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The app server on a site of the test's own. Its services have the empty provider and a GP service the empty
 * type: the provider and GP type names that the services manager compares with are hidden ("").
 */
class RediscoveryAppServerTest {
    /**
     * The store lives under dir/store, while the GP test puts its registry and jobs folders beside
     * it.
     */
    @TempDir
    Path dir;
    /**
     * Set anew by startOnASite before every test.
     */
    AppServer appServer;

    @BeforeEach
    void startOnASite() throws Exception {
        // Registering the fully qualified local host gives the server a record for this machine,
        // which isStartedOnMachine and the local stats calls need.
        TestSites.open(dir.resolve("store")).getServerMachineManager().registerServerMachine(IPUtil.getFQLocalHost());
        Folder folder = new Folder();
        folder.setName("maps");
        SiteManager.getInstance().getConfigStore().putFolder(folder);
        appServer = AppServer.getInstance();
        // A started server is what every test begins with; stop below undoes this call with the
        // same null, null, 0 arguments.
        appServer.start(null, null, 0);
    }

    @AfterEach
    void stop() throws Exception {
        // Runs even when a test has already stopped the server, as
        // startsStopsAndTellsWhetherItIsStarted does, so a second stop follows there.
        appServer.stop(null, null, 0);
    }

    /**
     * Stores a service in the "maps" folder with no minimum pool, max instances per node and the
     * given maxWaitTime. With max 2 and maxWaitTime 1, the pool test's third request times out
     * while two 4000 ms requests hold both instances.
     */
    static Service service(String name, String type, String state, int max, int maxWaitTime) {
        Service service = new Service();
        service.setName(name);
        service.setType(type);
        service.put("provider", "").put("configuredState", state).put("minInstancesPerNode", 0);
        service.put("maxInstancesPerNode", max).put("maxWaitTime", maxWaitTime).put("maxUsageTime", 20);
        // The single "sync" property is what the GP test's name refers to as its sync pool.
        service.put("properties", new JSONObject().put("", "sync"));
        // The service is written to the config store at once, so that deployService and
        // initializeAllServices can find it by folder and name.
        SiteManager.getInstance().getConfigStore().putService("maps", service);
        return service;
    }

    /**
     * Assumes a SOAP answer: any other Response type throws ClassCastException.
     */
    static String text(Response response) {
        return ((SoapResponse) response).getSoapResponse();
    }

    /**
     * Every request carries "<Ping/>", and the tests expect that same text back in the response.
     */
    static SoapRequest request(long delayMillis) {
        SoapRequest request = new SoapRequest(RequestTarget.SERVER_OBJECT);
        request.setSoapRequest("<Ping/>");
        // The delay travels as a string env property named stubs.soc.delayMillis; the pool test
        // uses 4000 to keep an instance busy.
        request.setEnvProperty("stubs.soc.delayMillis", String.valueOf(delayMillis));
        return request;
    }

    @Test
    void startsStopsAndTellsWhetherItIsStarted() throws Exception {
        assertInstanceOf(RediscoveryAppServer.class, appServer);
        assertTrue(appServer.isStarted(null, null));
        // The local machine's config comes from ServerMachineConfigurator, matching the record
        // registered in startOnASite.
        assertTrue(appServer.isStartedOnMachine(null, null, ServerMachineConfigurator.getServerMachineConfig()));
        appServer.stop(null, null, 0);
        assertFalse(appServer.isStarted(null, null));
    }

    @Test
    void deploysAndUndeploysAServiceAndStartsAndStopsAllStartedOnes() throws Exception {
        // A STOPPED service is only stored, so isServiceStarted answers -1 until it is deployed.
        service("deployed", "MapServer", "STOPPED", 1, 60);
        assertEquals(-1, appServer.isServiceStarted("maps", "deployed", "MapServer", "u", "p"));
        appServer.deployService("maps", "deployed", "MapServer", null, false);
        assertTrue(appServer.getServiceStats("maps", "deployed", "MapServer", "u", "p").isStatisticsAvailable());
        // A second machine is registered and its config is rebuilt from the record's toString();
        // stats asked of that machine are unavailable.
        ServerMachineConfig remote = new ServerMachineConfig(SiteManager.getInstance().getServerMachineManager().registerServerMachine("remote.invalid").toString());
        assertFalse(appServer.getServiceStatsOnMachine("maps", "deployed", "MapServer", "u", "p", remote).isStatisticsAvailable());
        appServer.undeployService("maps", "deployed", "MapServer");
        assertFalse(appServer.getServiceStats("maps", "deployed", "MapServer", "u", "p").isStatisticsAvailable());

        service("started", "MapServer", "STARTED", 1, 60);
        // Starts only the services stored as STARTED: "started" gets a non-negative answer, while
        // "deployed", undeployed and STOPPED, stays at -1.
        appServer.initializeAllServices();
        assertTrue(appServer.isServiceStarted("maps", "started", "MapServer", "u", "p") >= 0);
        assertEquals(-1, appServer.isServiceStarted("maps", "deployed", "MapServer", "u", "p"));
        // Stops every started service, so "started" falls back to -1.
        appServer.cleanAllServices("u", "p");
        assertEquals(-1, appServer.isServiceStarted("maps", "started", "MapServer", "u", "p"));
    }

    @Test
    void poolGrowsToItsMaximumAndARequestWaitingPastTheQueueTimeFails() throws Exception {
        service("pool", "MapServer", "STARTED", 2, 1);
        appServer.deployService("maps", "pool", "MapServer", null, false);
        // With no delay, the request is answered directly and echoes the ping text.
        assertEquals("<Ping/>", text(appServer.handleRequest("maps", "pool", "MapServer", request(0))));

        // The first slow request runs on another thread through the no-wait path and holds one of
        // the two instances for about 4000 ms.
        CompletableFuture<Response> first = CompletableFuture.supplyAsync(() -> call(() -> appServer.handleRequestNoWait("maps", "pool", "MapServer", request(4000))));
        // The pause lets the first request take its instance before the second one arrives.
        Thread.sleep(300);
        CompletableFuture<Response> second = CompletableFuture.supplyAsync(() -> call(() -> appServer.handleRequest("maps", "pool", "MapServer", request(4000))));
        Thread.sleep(300);
        // Both instances are now busy for seconds, longer than the wait time of 1, so this third
        // request fails with TimeoutException instead of being served.
        assertThrows(TimeoutException.class, () -> appServer.handleRequest("maps", "pool", "MapServer", request(0)));
        // The two slow requests still finish normally after the third has failed.
        assertEquals("<Ping/>", text(first.get()));
        assertEquals("<Ping/>", text(second.get()));
    }

    @Test
    void gpServiceRunsAJobRequestOnItsSyncPoolAndItsJobHelperKeepsJobStatus() throws Exception {
        // The GP service is stored with the empty type and then deployed under that same type.
        service("gp", "", "STARTED", 1, 60);
        appServer.deployService("maps", "gp", "", null, false);
        ExecuteJobRequest job = new ExecuteJobRequest(RequestTarget.SERVER_OBJECT);
        job.setSoapRequest("<ExecuteJob/>");
        // The job request is answered through the no-wait path and its SOAP text comes back
        // unchanged.
        assertEquals("<ExecuteJob/>", text(appServer.handleRequestNoWait("maps", "gp", "", job)));

        GPServerHelperWrapper helper = new GPServerHelperWrapper();
        // The helper is named by folder plus service ("maps" + "gp") and keeps its registry and
        // job files under dir.
        helper.initialize("mapsgp", dir.resolve("registry").toString(), dir.resolve("jobs").toString());
        // Status 5 written for job "j1" is read back by getJobStatus.
        helper.writeJobStatusAndMessage("j1", "mapsgp", 5, "failed");
        assertEquals(5, helper.getJobStatus("j1"));
        helper.writeJobResult("j1", "<Result/>");
        // The result is a plain file at jobs/<jobId>/result.
        assertEquals("<Result/>", Files.readString(dir.resolve("jobs/j1/result")));
        helper.cleanup();
    }

    @Test
    void catalogAnswersWsdlThroughItsActorAndRethrowsItsStartupFailureAfterLoadingItsJars() throws Exception {
        WsdlRequest wsdl = new WsdlRequest(RequestTarget.SERVER_OBJECT);
        // The WSDL's location attribute echoes this request URL.
        wsdl.setRequestURL("http://127.0.0.1/services");
        assertTrue(((WsdlResponse) appServer.handleCatalogRequest(wsdl)).getWsdl().contains("location=\"http://127.0.0.1/services\""));

        // The catalog loads jars from the ArcGIS lib folder, so a jar holding one empty entry is
        // written there.
        File lib = new File(PathFinder.getArcGISLibDir(true));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "catalog.jar")))) {
            jar.putNextEntry(new JarEntry("catalog-resource.txt"));
        }
        // init swaps the thread's context class loader for one that can see the new jar, so the
        // test keeps the old loader to restore it.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // init with a null map fails with AGSException, yet the assertion after it shows the
            // jar was loaded first.
            assertThrows(AGSException.class, () -> new RemoteCatalog().init((Map<String, String>) null));
            assertNotNull(Thread.currentThread().getContextClassLoader().getResource("catalog-resource.txt"));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Lets a lambda that throws checked exceptions be passed where a value must be returned.
     */
    interface Call {
        Response run() throws Exception;
    }

    /**
     * Wraps checked exceptions in RuntimeException so the call fits supplyAsync; such a failure
     * then shows up through get() as an ExecutionException.
     */
    static Response call(Call call) {
        try {
            return call.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
