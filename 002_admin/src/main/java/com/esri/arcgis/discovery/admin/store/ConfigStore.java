package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The site's configuration: each document a JSON file under the store's folder (machines/, folders/,
 * services/[folder/], system/, site/, security/). {@link ServerConfigStore} connects it to that folder.
 */
public abstract class ConfigStore {
	protected FSConfigPersistence persistence;

	public abstract void validate(ConfigStoreConnection conn) throws Exception;

	public abstract void validateWithoutSiteStamp(ConfigStoreConnection conn) throws Exception;

	public abstract void connect(ConfigStoreConnection conn) throws Exception;

	public abstract void connect(ConfigStoreConnection conn, boolean cacheMode) throws Exception;

	/** @return the key that names the site, or null before the site is created */
	public String getSiteKey() {
		return read("site/key", Function.identity());
	}

	public void putSiteKey(String siteKey) {
		write("site/key", siteKey);
	}

	/** @return the properties the site's token manager is initialized with */
	public Map<String, String> getTokenManagerProperties() {
		Map<String, String> props = new HashMap<String, String>();
		JSONObject json = read("security/tokenmanager.json", JSONObject::new);
		if (json != null) {
			for (String key : json.keySet()) {
				props.put(key, json.getString(key));
			}
		}
		return props;
	}

	public void putTokenManagerProperties(Map<String, String> props) {
		write("security/tokenmanager.json", new JSONObject(props).toString());
	}

	/** @return the machine, or null when the site has none of that name */
	public ServerMachine getServerMachine(String machineName) {
		return read("machines/" + machineName + ".json", ServerMachine::new);
	}

	public ServerMachine[] getAllServerMachines() {
		return readAll("machines", ServerMachine::new).toArray(new ServerMachine[0]);
	}

	public void putServerMachine(ServerMachine machine) {
		write("machines/" + machine.getMachineName() + ".json", machine.toString());
	}

	/** @return the folder, or null when there is none of that name */
	public Folder getFolder(String folderName) {
		return read("folders/" + folderName + ".json", Folder::new);
	}

	public Folder[] getAllFolders() {
		return readAll("folders", Folder::new).toArray(new Folder[0]);
	}

	public void putFolder(Folder folder) {
		write("folders/" + folder.getName() + ".json", folder.toString());
	}

	/** @return the service, or null when the folder ("" or null for the root) has none such */
	public Service getService(String folderName, String serviceName, String serviceType) {
		return read(servicesDir(folderName) + serviceName + "." + serviceType + ".json", Service::new);
	}

	public Service[] getAllServices(String folderName) {
		return readAll(servicesDir(folderName), Service::new).toArray(new Service[0]);
	}

	public void putService(String folderName, Service service) {
		write(servicesDir(folderName) + service.getName() + "." + service.getType() + ".json", service.toString());
	}

	/** @return the deployment, or null when none is recorded */
	public DeploymentConfig getDeploymentConfig() {
		return read("system/deployment.json", DeploymentConfig::new);
	}

	public void putDeploymentConfig(DeploymentConfig config) {
		write("system/deployment.json", config.toString());
	}

	/** @return the system properties, or null when none are recorded */
	public SystemProperties getSystemProperties() {
		return read("system/properties.json", SystemProperties::new);
	}

	/** @return the site's server directories of the type (system/directories/[name].json) */
	public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
		List<ServerDirectory> dirs = readAll("system/directories", ServerDirectory::new);
		dirs.removeIf(dir -> !type.name().equals(dir.optString("directoryType")));
		return dirs.toArray(new ServerDirectory[0]);
	}

	/** Records a new async job: jobs/[id].json holds its status, name, attributes, messages, errors and result. */
	public void putAsyncJob(String jobId) {
		write("jobs/" + jobId + ".json", new JSONObject().toString());
	}

	public String[] getAllAsyncJobs() {
		List<String> jobIds = new ArrayList<String>();
		for (String name : persistence.list("jobs")) {
			jobIds.add(name.substring(0, name.length() - ".json".length()));
		}
		return jobIds.toArray(new String[0]);
	}

	public void putAsyncJobName(String jobId, String name) {
		updateAsyncJob(jobId, job -> job.put("name", name));
	}

	public String getAsyncJobName(String jobId) {
		return asyncJob(jobId).optString("name", null);
	}

	public void putAsyncJobStatus(String jobId, AsyncJobStatus status) {
		updateAsyncJob(jobId, job -> job.put("status", status.name()));
	}

	/** @return the job's status, or null for a job that has none */
	public AsyncJobStatus getAsyncJobStatus(String jobId) {
		String status = asyncJob(jobId).optString("status", null);
		return status == null ? null : AsyncJobStatus.valueOf(status);
	}

	public void putAsyncJobAttr(String jobId, String key, Object value) {
		updateAsyncJob(jobId, job -> job.put("attributes", getAsyncJobAttrs(job).put(key, value)));
	}

	public Object getAsyncJobAttr(String jobId, String key) {
		return getAsyncJobAttrs(asyncJob(jobId)).opt(key);
	}

	public Map<String, Object> getAsyncJobAttrs(String jobId) {
		return getAsyncJobAttrs(asyncJob(jobId)).toMap();
	}

	public void putAsyncJobMessage(String jobId, String message) {
		updateAsyncJob(jobId, job -> job.put("messages", messages(job, "messages").put(message)));
	}

	public String[] getAsyncJobMessages(String jobId) {
		return strings(messages(asyncJob(jobId), "messages"));
	}

	public void putAsyncJobError(String jobId, String error) {
		updateAsyncJob(jobId, job -> job.put("errors", messages(job, "errors").put(error)));
	}

	public String[] getAsyncJobErrors(String jobId) {
		return strings(messages(asyncJob(jobId), "errors"));
	}

	public void putAsyncJobResult(String jobId, Object result) {
		updateAsyncJob(jobId, job -> job.put("result", result));
	}

	/** @return the job's result, or null while it has none */
	public Object getAsyncJobResult(String jobId) {
		return asyncJob(jobId).opt("result");
	}

	private synchronized JSONObject asyncJob(String jobId) {
		JSONObject job = read("jobs/" + jobId + ".json", JSONObject::new);
		return job == null ? new JSONObject() : job;
	}

	private synchronized void updateAsyncJob(String jobId, Consumer<JSONObject> change) {
		JSONObject job = asyncJob(jobId);
		change.accept(job);
		write("jobs/" + jobId + ".json", job.toString());
	}

	private static JSONObject getAsyncJobAttrs(JSONObject job) {
		JSONObject attributes = job.optJSONObject("attributes");
		return attributes == null ? new JSONObject() : attributes;
	}

	private static JSONArray messages(JSONObject job, String key) {
		JSONArray messages = job.optJSONArray(key);
		return messages == null ? new JSONArray() : messages;
	}

	private static String[] strings(JSONArray array) {
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}

	private static String servicesDir(String folderName) {
		return folderName == null || folderName.isEmpty() ? "services/" : "services/" + folderName + "/";
	}

	private <T> T read(String path, Function<String, T> parse) {
		try {
			String text = persistence.read(path);
			return text == null ? null : parse.apply(text);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	private <T> List<T> readAll(String dir, Function<String, T> parse) {
		List<T> documents = new ArrayList<T>();
		for (String name : persistence.list(dir)) {
			if (name.endsWith(".json")) {
				documents.add(read(dir + "/" + name, parse));
			}
		}
		return documents;
	}

	private void write(String path, String text) {
		try {
			persistence.write(path, text);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}
}
