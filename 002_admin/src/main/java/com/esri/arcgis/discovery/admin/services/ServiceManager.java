package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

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
}
