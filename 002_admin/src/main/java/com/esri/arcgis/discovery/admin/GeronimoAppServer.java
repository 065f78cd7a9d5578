/*
 * Runs the admin's app-server operations against one GeronimoServer object that each instance
 * creates and keeps. Machine setup passes the machine name and user to that server. Start, stop
 * and started checks go straight to it. Services are deployed as the bytes of an EJB jar under
 * their names, and undeployed by name or all at once. Requests reach the server only as a URL, and
 * its answer is cast to Response. The port, cluster-join and initialization operations change
 * nothing.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.util.JarUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import stubs.geronimo.GeronimoServer;

/** The app server back-end that runs services as EJBs in the Geronimo app server (a stand-in here). */
public class GeronimoAppServer extends AppServer {
	/**
	 * Created with the instance, so each GeronimoAppServer works on its own server object.
	 */
	private final GeronimoServer server = new GeronimoServer();

	/**
	 * A new empty set on each call: no port names are reserved.
	 */
	public Set<String> getAllPortNames() {
		return new HashSet<String>();
	}

	public Map<String, Integer> assignPorts(Map<String, Integer> systemAssignedPorts, int adjustmentToHttpsPort,
			int unregisterPortOffset) {
		// Empty whatever ports or offsets are given, so no port is assigned.
		return new HashMap<String, Integer>();
	}

	public void configure(ServerMachineConfig machineConfig, String user, String key) {
		server.configure(machineConfig.getMachineName(), user);
	}

	public void setupSecurity(String user, String key) {
		// Only the user is passed on; null stands where configure takes the machine name.
		server.configure(null, user);
	}

	public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machineConfigs) {
		return server.getEJBLookupProperties();
	}

	public void joinCluster(Cluster cluster, ServerMachineConfig[] startedMachineConfigs, String user, String key) {
	}

	public void delete(String user, String key) {
		// Deleting the app server only undeploys its services; it is the same call that
		// cleanAllServices makes.
		server.undeployAll();
	}

	public void start(String user, String key, long timeout) {
		server.start();
	}

	public void stop(String user, String key, long timeout) {
		server.stop();
	}

	public boolean isStarted(String user, String key) {
		return server.isStarted();
	}

	public boolean isStartedOnMachine(String user, String key, ServerMachineConfig machineConfig) {
		// The machine is not consulted, so this answers exactly as isStarted does.
		return server.isStarted();
	}

	/** @return an EJB jar that names the service's bean class */
	public byte[] createServiceArchive(String user, Service service) throws Exception {
		// The jar holds one entry, which maps the service's name to the bean class that
		// getClassNameForServiceType picks for its type.
		return JarUtil.createEJBJarFile(Collections.singletonMap(service.getName(), getClassNameForServiceType(service)));
	}

	public void deployService(String user, String key, String serviceName, InputStream in, boolean overwrite) throws Exception {
		// Reads the whole stream into memory before deploying. The overwrite flag is not
		// consulted, and the stream is not closed here.
		server.deploy(serviceName, in.readAllBytes());
	}

	public void undeployService(String user, String key, String serviceName) {
		server.undeploy(serviceName);
	}

	public int isServiceStarted(String user, String key, String serviceDir, String serviceName, String serviceType) {
		// 0 when a service of that name is deployed, -1 otherwise; the directory and type play no
		// part.
		return server.isDeployed(serviceName) ? 0 : -1;
	}

	public int isServiceStartedOnMachine(String user, String key, String serviceDir, String serviceName,
			String serviceType, ServerMachineConfig nodeConfig) {
		// The node is ignored, so the answer is the site-wide one.
		return isServiceStarted(user, key, serviceDir, serviceName, serviceType);
	}

	/** @return no statistics: the stand-in keeps none */
	public ServiceStatInfo getServiceStats(String user, String key, String serviceDir, String serviceName, String serviceType) {
		ServiceStatInfo stats = new ServiceStatInfo(serviceDir, serviceName, serviceType);
		// Only the directory, name and type are filled in.
		stats.setStatisticsAvailable(false);
		return stats;
	}

	public ServiceStatInfo getServiceStatsOnMachine(String user, String key, String serviceDir, String serviceName,
			String serviceType, ServerMachineConfig machineConfig) {
		return getServiceStats(user, key, serviceDir, serviceName, serviceType);
	}

	public void cleanAllServices(String user, String key) {
		server.undeployAll();
	}

	public Response handleRequest(String requestURL, String user, String key, Request request) {
		// Only the URL reaches the server. A non-Response answer throws ClassCastException.
		return (Response) server.invoke(requestURL);
	}

	public Response handleRequestNoWait(String requestURL, String user, String key, Request request) {
		// Behaves exactly as handleRequest.
		return (Response) server.invoke(requestURL);
	}

	public Response handleCatalogRequest(Request request) {
		// The URL is taken from the request itself.
		return (Response) server.invoke(request.getRequestURL());
	}

	public void initializeAllServices() {
	}
}
