package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * This machine's admin endpoint: on 127.0.0.1, at the port of the admin URL that the site records for
 * this machine, it serves the operations that {@link AdminClient} calls. A request names its operation
 * in the last part of its path; the endpoint checks its admin token with the site's token manager, then
 * hands it on to the operation's route. It answers {"result": value} or {"error": {"code", "message"}}.
 */
public class AdminEndpoint extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** Hands a request on to the method that an operation mirrors and returns that method's answer. */
	interface Route {
		Object handle(HttpServletRequest request) throws Exception;
	}

	/**
	 * The routes by operation name. A part that joins the build adds one entry for each AdminClient method
	 * of its own, reading the arguments by the names AdminClient gives them, e.g. {@code ROUTES.put("getService",
	 * r -> SiteManager.getInstance().getServiceManager().getService(r.getParameter("folderName"),
	 * r.getParameter("serviceName"), r.getParameter("serviceType")));}
	 */
	static final Map<String, Route> ROUTES = new HashMap<String, Route>();

	static {
		ROUTES.put("getService", r -> SiteManager.getInstance().getServiceManager().getService(r.getParameter("folderName"),
				r.getParameter("serviceName"), r.getParameter("serviceType")));
		ROUTES.put("registerRelationalDatastoreTypeLocal", r -> {
			RelationalDatastoreTypeResourceManager.getInstance().registerRelationalDatastoreTypeLocal(r.getParameter("typeId"));
			return null;
		});
		ROUTES.put("unregisterRelationalDatastoreTypeLocal", r -> {
			RelationalDatastoreTypeResourceManager.getInstance().unregisterRelationalDatastoreTypeLocal(r.getParameter("typeId"));
			return null;
		});
		ROUTES.put("getPlatformServiceStatusLocal", r -> PlatformServicesManager.getInstance().getServiceStatusByIdLocal(r.getParameter("serviceId")));
		ROUTES.put("startPlatformServiceLocal", r -> PlatformServicesManager.getInstance().startServiceLocal(r.getParameter("serviceId")));
		ROUTES.put("stopPlatformServiceLocal", r -> PlatformServicesManager.getInstance().stopServiceLocal(r.getParameter("serviceId")));
		ROUTES.put("resetPlatformServiceLocal", r -> {
			ZooKeeper.removeZKBaseConfigDir();
			return null;
		});
		ROUTES.put("getPlatformServiceHealthLocal", r -> PlatformServicesManager.getInstance().getServiceHealthLocal(r.getParameter("serviceId")));
		ROUTES.put("updateStatsLocal", r -> {
			MetricManager.getInstance().updateStatConfigLocal(StatConfig.fromJSONObject(new JSONObject(r.getParameter("statConfig"))));
			return null;
		});
		ROUTES.put("isAppServerStartedOnMachine", r -> AppServer.getInstance().isStarted(null, null));
		ROUTES.put("getServiceStats", r -> AppServer.getInstance().getServiceStats(r.getParameter("folderName"), r.getParameter("serviceName"), r.getParameter("serviceType"), "", ""));
		ROUTES.put("getAllDirectories", r -> new JSONArray(SiteManager.getInstance().getConfigStore().getServerDirectories(ServerDirectoryType.valueOf(r.getParameter("type")))));
		ROUTES.put("synchronizeWithSiteLocal", r -> {
			SiteManager.getInstance().reinitialize();
			return null;
		});
		ROUTES.put("isTokenRequired", r -> SiteManager.getInstance().getConfigStore().getSecurityConfig().isSecurityEnabled());
		// the site serves no token service of its own and records no message format: the catalog answers none
		ROUTES.put("getTokenServiceURL", r -> null);
		ROUTES.put("getMessageFormat", r -> null);
		ROUTES.put("getMessageVersion", r -> AdminProperties.get(AdminProperties.DEFAULT_ARCGIS_MESSAGE_VERSION));
		// the site keeps no permissions of folders and services: a user's roles and a privilege see them all
		ROUTES.put("getFolderNames", r -> {
			JSONArray names = new JSONArray();
			for (Folder folder : SiteManager.getInstance().getServiceManager().getAllFolders()) {
				if (!folder.getName().isEmpty()) {
					names.put(folder.getName());
				}
			}
			return names;
		});
		ROUTES.put("getServices", r -> new JSONArray(SiteManager.getInstance().getServiceManager().getAllServices(r.getParameter("folderName"))));
		ROUTES.put("getServicesInFederatedMode", ROUTES.get("getServices"));
	}

	private Tomcat tomcat;

	/** @return an admin URL on 127.0.0.1 at a port that is free now, for a machine that joins the site */
	public static String newAdminURL() {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/admin";
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	/** Starts serving at this machine's admin URL. */
	public void start() throws Exception {
		URL url = new URL(SiteManager.getInstance().getServerMachineManager().getServerMachine(IPUtil.getFQLocalHost()).getAdminURL());
		tomcat = new Tomcat();
		tomcat.setBaseDir(PathFinder.getHomeDir() + File.separator + "work");
		tomcat.setPort(url.getPort());
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext(url.getPath(), null);
		Tomcat.addServlet(context, "admin", this);
		context.addServletMappingDecoded("/*", "admin");
		tomcat.start();
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(answer(request).toString());
	}

	private static JSONObject answer(HttpServletRequest request) {
		try {
			SiteManager.getInstance().getAdminTokenManager().validateToken(request.getParameter(AdminClient.TOKEN),
					new RequestParams(request.getRemoteAddr(), request.getHeader("X-Forwarded-For"), request.getHeader("Referer")));
		} catch (Exception e) {
			return error(403, AgsadminLogCode.INVALID_TOKEN.params(e.getMessage()).message());
		}
		String operation = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		Route route = ROUTES.get(operation);
		if (route == null) {
			return error(404, "No operation " + operation);
		}
		try {
			return new JSONObject().put(AdminClient.RESULT, route.handle(request));
		} catch (Exception e) {
			return error(500, String.valueOf(e.getMessage()));
		}
	}

	private static JSONObject error(int code, String message) {
		return new JSONObject().put(AdminClient.ERROR, new JSONObject().put("code", code).put("message", message));
	}
}
