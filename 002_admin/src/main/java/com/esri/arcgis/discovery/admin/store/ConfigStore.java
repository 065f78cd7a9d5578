package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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

	/** @return the site's server directories of the type */
	public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
		return getAllServerDirs(type);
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

	public List<PlatformService> getAllPlatformServices() {
		return readAll("platformservices", json -> PlatformServiceFactory.getInstance().create(new JSONObject(json)));
	}

	/** @return the platform service, or null when the site has none of that id */
	public PlatformService getPlatformService(String serviceId) {
		return read("platformservices/" + serviceId + ".json", json -> PlatformServiceFactory.getInstance().create(new JSONObject(json)));
	}

	public void putPlatformService(PlatformService service) {
		write("platformservices/" + service.getId() + ".json", service.toJSON().toString());
	}

	/** @return the state the site gives the platform service, or null when it has none */
	public State getPlatformServiceStatus(String serviceId) {
		return read("platformservices/" + serviceId + ".status", State::valueOf);
	}

	public void putPlatformServiceStatus(PlatformService service, State state) {
		write("platformservices/" + service.getId() + ".status", state.name());
	}

	/** Takes the site's workflow lock, waiting for it up to the time (milliseconds). */
	public void acquireSiteWorkflowLock(long timeoutMillis) {
		acquireLock("locks/siteworkflow", timeoutMillis);
	}

	public void releaseSiteWorkflowLock() {
		persistence.delete("locks/siteworkflow");
	}

	/** @return the site's primary administrator, or null when none is recorded */
	public User getSuperUser() {
		JSONObject json = read("security/superuser.json", JSONObject::new);
		if (json == null) {
			return null;
		}
		User user = new User(json.optString("username", null));
		user.setPassword(json.optString("password", null));
		return user;
	}

	/** @return the site's password, or null when none is recorded */
	public String getSitePassword() {
		return read("site/password", Function.identity());
	}

	/** @return the site's log settings, or null when none are recorded */
	public LogConfig getLogConfig() {
		return read("system/logsettings.json", LogConfig::fromJSONString);
	}

	public void putLogConfig(LogConfig logConfig) {
		write("system/logsettings.json", logConfig.toJSON().toString());
	}

	public Metric[] getAllMetrics() {
		return readAll("metrics", Metric::new).toArray(new Metric[0]);
	}

	/** @return the usage metric, or null when the site has none of that name */
	public Metric getMetric(String metricName) {
		return read("metrics/" + metricName + ".json", Metric::new);
	}

	public boolean existsMetric(String metricName) {
		return getMetric(metricName) != null;
	}

	public void putMetric(Metric metric) {
		write("metrics/" + metric.getMetricName() + ".json", metric.toString());
	}

	public void removeMetric(String metricName) {
		persistence.delete("metrics/" + metricName + ".json");
	}

	/** Takes the metric's lock, waiting for it up to the time (milliseconds). */
	public void acquireMetricLock(String metricName, long timeoutMillis) {
		acquireLock("locks/metric-" + metricName, timeoutMillis);
	}

	public void releaseMetricLock(String metricName) {
		persistence.delete("locks/metric-" + metricName);
	}

	/** A lock is a document that its holder made and deletes; the store's machines share it. */
	private void acquireLock(String path, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			while (!persistence.create(path)) {
				if (System.currentTimeMillis() >= end) {
					throw new AdminException("Timed out waiting for lock " + path);
				}
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			throw new AdminException(e);
		}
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

	public boolean existsFolder(String folderName) {
		return getFolder(folderName) != null;
	}

	public void removeService(String folderName, String serviceName, String serviceType) {
		String name = serviceName + "." + serviceType;
		persistence.delete(servicesDir(folderName) + name + ".json");
		persistence.delete("iteminfo/" + servicesDir(folderName) + name);
	}

	/** @return the service's item information, empty when it has none */
	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) {
		ServiceItemInfo itemInfo = read(itemInfoDir(folderName, serviceName, serviceType) + "iteminfo.json", ServiceItemInfo::new);
		return itemInfo == null ? new ServiceItemInfo("{}") : itemInfo;
	}

	public void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo) {
		write(itemInfoDir(folderName, serviceName, serviceType) + "iteminfo.json", itemInfo.toString());
	}

	/** @return the paths of the files kept with the service's item information, relative to it */
	public String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType) {
		List<String> paths = new ArrayList<String>();
		String dir = itemInfoDir(folderName, serviceName, serviceType);
		for (String subDir : persistence.list(dir)) {
			for (String name : persistence.list(dir + subDir)) {
				paths.add(subDir + File.separator + name);
			}
		}
		return paths.toArray(new String[0]);
	}

	/** @return the file kept with the service's item information, or null when there is none */
	public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName,
			String serviceType, String relativePath) throws IOException {
		File file = persistence.getFile(itemInfoDir(folderName, serviceName, serviceType) + relativePath);
		return file.isFile() ? new ServiceItemInfo.UploadContent(new FileInputStream(file)) : null;
	}

	public void putServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType,
			String relativePath, InputStream content) throws IOException {
		putFile(itemInfoDir(folderName, serviceName, serviceType) + relativePath, content);
	}

	/** @return the cluster, or null when the site has none of that name */
	public Cluster getCluster(String clusterName) {
		return read("clusters/" + clusterName + ".json", Cluster::new);
	}

	public Cluster[] getAllClusters() {
		return readAll("clusters", Cluster::new).toArray(new Cluster[0]);
	}

	/** Keeps the server directory as directories/[name].json. */
	public void putServerDirectory(String name, ServerDirectory directory) {
		write("directories/" + name + ".json", directory.toString());
	}

	/** @return the site's server directories of the type (directories/[name].json) */
	public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) {
		List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
		for (ServerDirectory dir : readAll("directories", ServerDirectory::new)) {
			if (type.name().equals(dir.optString("directoryType"))) {
				dirs.add(dir);
			}
		}
		return dirs.toArray(new ServerDirectory[0]);
	}

	/** @return whether the site keeps copies of its server directories' content in the store: not in a file store */
	public boolean doBackupServerDirectories() {
		return false;
	}

	/** Keeps a copy of the KMZ file in the store. */
	public void putKmzBackup(String kmzItemName, String pathToKmz) throws IOException {
		try (InputStream in = new FileInputStream(pathToKmz)) {
			putFile("kmz/" + kmzItemName, in);
		}
	}

	public Item[] getAllPkgs() {
		return readAll("pkgs", Item::new).toArray(new Item[0]);
	}

	public void putPkg(Item item) {
		write("pkgs/" + item.getItemID() + ".json", item.toString());
	}

	public boolean existsPkg(String itemID) {
		return persistence.getFile("pkgs/" + itemID + ".json").isFile();
	}

	/** @return the uploaded item, or null when there is none of that id */
	public Item getUploadedItem(String itemID) {
		return read("uploads/" + itemID + ".json", Item::new);
	}

	public void removePermissions(String folderName, String serviceName, String serviceType) {
		persistence.delete("permissions/" + servicesDir(folderName) + serviceName + "." + serviceType + ".json");
	}

	/** @return the type, or null when the site has none of that id */
	public RelationalDatastoreType getRelationalDatastoreType(String id) {
		return read("relationaltypes/" + id + ".json", RelationalDatastoreType::new);
	}

	public RelationalDatastoreType[] getAllRelationalDatastoreTypes() {
		return readAll("relationaltypes", RelationalDatastoreType::new).toArray(new RelationalDatastoreType[0]);
	}

	public void putRelationalDatastoreType(RelationalDatastoreType type) {
		write("relationaltypes/" + type.getId() + ".json", type.toString());
	}

	public void removeRelationalDatastoreType(String id) {
		persistence.delete("relationaltypes/" + id + ".json");
	}

	public void putRelationalDatastoreTypeFile(String name, InputStream content) throws IOException {
		putFile("relationaltypes/files/" + name, content);
	}

	/** @return the file, open for reading, or null when there is none of that name */
	public InputStream getRelationalDatastoreTypeFile(String name) throws IOException {
		File file = persistence.getFile("relationaltypes/files/" + name);
		return file.isFile() ? new FileInputStream(file) : null;
	}

	public void removeRelationalDatastoreTypeFile(String name) {
		persistence.delete("relationaltypes/files/" + name);
	}

	private void putFile(String path, InputStream content) throws IOException {
		File file = persistence.getFile(path);
		file.getParentFile().mkdirs();
		Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String itemInfoDir(String folderName, String serviceName, String serviceType) {
		return "iteminfo/" + servicesDir(folderName) + serviceName + "." + serviceType + "/";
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

	public void removeServerMachine(String machineName) {
		persistence.delete("machines/" + machineName + ".json");
	}

	/** @return the machine's own settings, or null when the site has no such machine */
	public ServerMachineConfig getServerMachineConfig(String machineName) {
		ServerMachine machine = getServerMachine(machineName);
		return machine == null ? null : new ServerMachineConfig(machine.toString());
	}

	/** @return the site's security configuration, the default one when none is stored */
	public SecurityConfig getSecurityConfig() {
		SecurityConfig config = read("security/config.json", SecurityConfig::fromJSONString);
		return config != null ? config : new SecurityConfig();
	}

	/** @return the site's mode, null when none is stored */
	public String getSiteMode() {
		return read("site/mode", Function.identity());
	}

	public void putSiteMode(String mode) {
		write("site/mode", mode);
	}

	/** @return true when the store keeps a backup of the machine's keystore and certificates */
	public boolean checkIfKeystoreBackupExists(ServerMachine machine) {
		return persistence.getFile(certificatesDir(machine.getMachineName())).isDirectory();
	}

	/** Copies the machine's keystore and certificates from the store to this machine, or the other way. */
	public void syncKeyStoreAndCertsWithConfigStore(String machineName, boolean fromStore) throws IOException {
		String stored = persistence.getFile(certificatesDir(machineName)).getPath();
		if (fromStore) {
			FileUtil.copyDir(stored, CertificateManager.LOCAL_CERT_DIR_PATH, true);
		} else {
			FileUtil.copyDir(CertificateManager.LOCAL_CERT_DIR_PATH, stored, true);
		}
	}

	private static String certificatesDir(String machineName) {
		return "machines/" + machineName + "/certificates";
	}
}
