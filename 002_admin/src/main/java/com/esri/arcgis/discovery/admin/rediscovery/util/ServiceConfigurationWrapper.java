package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;

/** The site's configuration of a service, for the app server's actors. */
public class ServiceConfigurationWrapper {
	/** @return the service (folder null or "" for the root), or null when the site has none such */
	public static Service getService(String folderName, String serviceName, String serviceType) throws Exception {
		return SiteManager.getInstance().getServiceManager().getService(folderName, serviceName, serviceType);
	}
}
