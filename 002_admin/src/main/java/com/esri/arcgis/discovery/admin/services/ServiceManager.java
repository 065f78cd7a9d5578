package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The site's folders and services. */
public class ServiceManager {
	private final ConfigStore configStore;

	public ServiceManager(ConfigStore configStore) {
		this.configStore = configStore;
	}

	/** @return the root folder (named "") and the site's folders */
	public Folder[] getAllFolders() {
		List<Folder> folders = new ArrayList<Folder>(Arrays.asList(configStore.getAllFolders()));
		folders.add(0, new Folder());
		folders.get(0).setName("");
		return folders.toArray(new Folder[0]);
	}

	/** @return the services of the folder ("" or null for the root) */
	public Service[] getAllServices(String folderName) {
		return configStore.getAllServices(folderName);
	}

	/** @return the service, or null when the site has none such */
	public Service getService(String folderName, String serviceName, String serviceType) {
		return configStore.getService(folderName, serviceName, serviceType);
	}

	/**
	 * @return the service a request of a federated site asks for (params: its token and referer), or null when
	 *         there is none such. The site keeps no sharing of its own (the portal keeps it), so it adds no check.
	 */
	public Service getServiceInFederatedMode(String folderName, String serviceName, String serviceType,
			Privilege privilege, Map<String, String> params, boolean option) {
		return getService(folderName, serviceName, serviceType);
	}

	/** @return whether the portal that holds the service's relational catalog accepts the caller's token */
	public boolean isSourceRelationalCatalogAccesible(Service service, ArcGISPortal portal, String token, String referer)
			throws AdminException {
		try {
			portal.validateToken(token, referer);
			return true;
		} catch (AGSSecurityException e) {
			return false;
		}
	}

	/** @return the folder ("" or null: the root folder), or null when the site has none such */
	public Folder getFolder(String folderName) {
		if (folderName == null || folderName.isEmpty()) {
			Folder root = new Folder();
			root.setName("");
			return root;
		}
		return configStore.getFolder(folderName);
	}

	public void createFolder(Folder folder) {
		configStore.putFolder(folder);
	}

	/** Adds the service to the folder, started or stopped. */
	public void createService(String folderName, Service service, boolean start) {
		service.setConfiguredState(start ? State.STARTED : State.STOPPED);
		configStore.putService(folderName, service);
	}

	public void editService(String folderName, Service service) {
		configStore.putService(folderName, service);
	}

	/** Marks the services started. */
	public void startServices(List<FQServiceName> serviceNames) {
		for (FQServiceName name : serviceNames) {
			Service service = getService(name.getFolderName(), name.getServiceName(), name.getServiceType());
			if (service != null) {
				createService(name.getFolderName(), service, true);
			}
		}
	}

	/** Removes the services and their item information. */
	public void deleteServicesEx(List<FQServiceName> serviceNames, boolean option) throws AdminException {
		for (FQServiceName name : serviceNames) {
			configStore.removeService(name.getFolderName(), name.getServiceName(), name.getServiceType());
		}
	}

	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) {
		return configStore.getServiceItemInfo(folderName, serviceName, serviceType);
	}

	/** Keeps the item information and its thumbnail, when it carries one. */
	public void updateServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo)
			throws Exception {
		configStore.putServiceItemInfo(folderName, serviceName, serviceType, itemInfo);
		if (itemInfo.getThumbnailData() != null) {
			uploadServiceItem(folderName, serviceName, serviceType, ServiceItemInfo.THUMBNAIL_DIR,
					itemInfo.getThumbnailFilename(), itemInfo.getThumbnailData());
		}
	}

	/** Keeps a file of the service's item information at folderPath/fileName. */
	public void uploadServiceItem(String folderName, String serviceName, String serviceType, String folderPath,
			String fileName, InputStream content) throws Exception {
		configStore.putServiceItemInfoUploadedContent(folderName, serviceName, serviceType,
				folderPath + File.separator + fileName, content);
	}

	/** @return the feature services that depend on the relational catalog service: the site keeps no such index */
	public JSONArray getDependentFeatureServices(String relationalCatalogService) {
		return new JSONArray(Collections.emptyList());
	}

	/** @return the service's pool statistics on each of the machines */
	public ServiceStatInfo[] getServiceStats(String folderName, Service service, Map<String, ServerMachineConfig> machineConfigs)
			throws Exception {
		List<ServiceStatInfo> stats = new ArrayList<ServiceStatInfo>();
		for (ServerMachineConfig machine : machineConfigs.values()) {
			stats.add(AppServer.getInstance().getServiceStatsOnMachine(folderName, service.getName(), service.getType(), "", "", machine));
		}
		return stats.toArray(new ServiceStatInfo[0]);
	}
}
