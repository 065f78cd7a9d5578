package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/** The site's folders and services. */
public class ServiceManager {
	private final ConfigStore configStore;

	public ServiceManager(ConfigStore configStore) {
		this.configStore = configStore;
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
