// Stand-in for the workspace service provider of the analytics program that hosts workspace services in the site.
package com.esri.insights;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

public class WorkspaceServiceProvider implements ServiceManagementProvider {
	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) {
	}
}
