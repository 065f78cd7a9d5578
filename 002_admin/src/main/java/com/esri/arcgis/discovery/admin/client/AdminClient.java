/*
 * Sends admin operations to one machine's admin endpoint over HTTP. Each public method names its
 * operation and argument pairs. call() posts them as form properties with the token to
 * adminURL/operation, and throws if the reply holds an error object. The method then reads its
 * value under "result"; array results go through results(), which builds one element from the
 * string form of each entry. The URL and token are fixed at construction: either looked up in the
 * site for this machine, or given by the caller.
 */
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpException;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Calls the admin of one machine of the site: each method posts its operation, with the admin token and
 * its arguments, to that machine's {@link AdminEndpoint} and returns the answer.
 */
public class AdminClient {
	/**
	 * Shared with AdminEndpoint, which reads the token and writes its reply under the result or
	 * error key.
	 */
	static final String TOKEN = "token";
	static final String RESULT = "result";
	static final String ERROR = "error";

	/**
	 * Each operation name is appended to it after a slash.
	 */
	private final String adminURL;
	/**
	 * Sent with every call as the token property.
	 */
	private final String token;

	/** A client of this machine's admin, with an admin token of the site. */
	public AdminClient() throws AdminClientException {
		try {
			SiteManager site = SiteManager.getInstance();
			// The machine is looked up by this host's fully qualified name.
			adminURL = site.getServerMachineManager().getServerMachine(IPUtil.getFQLocalHost()).getAdminURL();
			token = AdminTokenUtil.generateAdminToken(site.getConfigStore());
		} catch (Exception e) {
			// Any failure while looking up the site, the machine or the token ends up here.
			throw new AdminClientException(e);
		}
	}

	/**
	 * Nothing is checked, so this can address a machine other than this one.
	 */
	public AdminClient(String adminURL, String token) {
		this.adminURL = adminURL;
		this.token = token;
	}

	public void synchronizeWithSiteLocal() throws AdminClientException {
		// The reply is not read, but an error reply still throws in call().
		call("synchronizeWithSiteLocal");
	}

	public boolean isAppServerStartedOnMachine() throws AdminClientException {
		return call("isAppServerStartedOnMachine").getBoolean(RESULT);
	}

	public ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType) throws AdminClientException {
		// The result object is turned back into text and parsed as a ServiceStatInfo.
		return new ServiceStatInfo(call("getServiceStats", "folderName", folderName, "serviceName", serviceName, "serviceType",
				serviceType).getJSONObject(RESULT).toString());
	}

	/** @return the service, or null when the site has none such */
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminClientException {
		JSONObject service = call("getService", "folderName", folderName, "serviceName", serviceName, "serviceType", serviceType)
				.optJSONObject(RESULT);
		// A missing result object gives null instead of a Service.
		return service == null ? null : new Service(service.toString());
	}

	public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminClientException {
		// The type is sent by its enum name.
		return results(call("getAllDirectories", "type", type.name()), ServerDirectory::new, ServerDirectory[]::new);
	}

	public boolean isTokenRequired() throws AdminClientException {
		return call("isTokenRequired").getBoolean(RESULT);
	}

	public String getTokenServiceURL() throws AdminClientException {
		// optString with a null default, so an absent result gives null.
		return call("getTokenServiceURL").optString(RESULT, null);
	}

	public String getMessageFormat() throws AdminClientException {
		return call("getMessageFormat").optString(RESULT, null);
	}

	public String getMessageVersion() throws AdminClientException {
		return call("getMessageVersion").optString(RESULT, null);
	}

	public String[] getFolderNames() throws AdminClientException {
		// The entries are strings, so each one passes through unchanged.
		return results(call("getFolderNames"), Function.identity(), String[]::new);
	}

	/** @return the folders that the user with these roles may see (all, when both are null) */
	public String[] getFolderNames(String user, List<String> roles) throws AdminClientException {
		// Roles are sent as JSON array text. A null user or null roles are left out of the request
		// entirely.
		return results(call("getFolderNames", "user", user, "roles", roles == null ? null : new JSONArray(roles)),
				Function.identity(), String[]::new);
	}

	public Service[] getServices(String folderName, String user, List<String> roles) throws AdminClientException {
		return results(call("getServices", "folderName", folderName, "user", user, "roles", roles == null ? null
				: new JSONArray(roles)), Service::new, Service[]::new);
	}

	public Service[] getServicesInFederatedMode(String folderName, Privilege privilege, Map<String, String> env)
			throws AdminClientException {
		return results(call("getServicesInFederatedMode", "folderName", folderName, "privilege", privilege.name(), "env",
				new JSONObject(env)), Service::new, Service[]::new);
	}

	public void registerRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
		call("registerRelationalDatastoreTypeLocal", "typeId", typeId);
	}

	public void unregisterRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
		call("unregisterRelationalDatastoreTypeLocal", "typeId", typeId);
	}

	public State getPlatformServiceStatusLocal(String serviceId) throws AdminClientException {
		// State.valueOf throws IllegalArgumentException if the answer is not the name of a State
		// constant.
		return State.valueOf(call("getPlatformServiceStatusLocal", "serviceId", serviceId).getString(RESULT));
	}

	public State startPlatformServiceLocal(String serviceId, boolean flag) throws AdminClientException {
		// The flag is sent as the text true or false.
		return State.valueOf(call("startPlatformServiceLocal", "serviceId", serviceId, "flag", flag).getString(RESULT));
	}

	public State stopPlatformServiceLocal(String serviceId) throws AdminClientException {
		return State.valueOf(call("stopPlatformServiceLocal", "serviceId", serviceId).getString(RESULT));
	}

	public void resetPlatformServiceLocal(String serviceId) throws AdminClientException {
		call("resetPlatformServiceLocal", "serviceId", serviceId);
	}

	public JSONObject getPlatformServiceHealthLocal(String serviceId) throws AdminClientException {
		return call("getPlatformServiceHealthLocal", "serviceId", serviceId).optJSONObject(RESULT);
	}

	public void updateStatsLocal(StatConfig statConfig) throws AdminClientException {
		// The configuration travels as the text of its JSON form.
		call("updateStatsLocal", "statConfig", statConfig.toJSON());
	}

	/**
	 * Posts the operation with the token and the named arguments (those that are not null, as text) to the
	 * endpoint.
	 * @return the endpoint's answer: its result is under {@value #RESULT}
	 */
	private JSONObject call(String operation, Object... namesAndValues) throws AdminClientException {
		// The map is keyed by name, so an argument named like an earlier one, or named token,
		// replaces it.
		Map<String, String> props = new HashMap<String, String>();
		props.put(TOKEN, token);
		// Arguments come as name, value pairs. An odd count makes the last name's value index run
		// past the array and throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Null values are skipped, so the endpoint sees those parameters as absent.
			if (namesAndValues[i + 1] != null) {
				props.put((String) namesAndValues[i], namesAndValues[i + 1].toString());
			}
		}
		JSONObject reply;
		try {
			reply = HttpUtil.postPropsToURL(adminURL + "/" + operation, props, null, null);
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
		// The endpoint answers errors as an object with code and message, e.g. 403 for a rejected
		// token or 404 for an unknown operation.
		JSONObject error = reply.optJSONObject(ERROR);
		if (error != null) {
			throw new AdminClientException(new HttpException(error.optString("message"), error.optInt("code")));
		}
		// The whole reply is returned; callers read their value under the result key.
		return reply;
	}

	private static <T> T[] results(JSONObject reply, Function<String, T> make, IntFunction<T[]> newArray) {
		JSONArray results = reply.getJSONArray(RESULT);
		// Sized to the result array: three entries give an array of three.
		T[] array = newArray.apply(results.length());
		for (int i = 0; i < array.length; i++) {
			// Object entries are parsed again from their text by make, and string entries arrive
			// as they are.
			array[i] = make.apply(results.get(i).toString());
		}
		return array;
	}
}
