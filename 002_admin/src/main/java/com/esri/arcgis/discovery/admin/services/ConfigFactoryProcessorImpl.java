package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

import java.io.File;

/**
 * A back-end of the service lifecycle hooks: the site keeps a service's configuration as it is given, so a hook
 * leaves the service as it is.
 */
public class ConfigFactoryProcessorImpl {
	public Service onAdd(String resourcePath, Service service) {
		return service;
	}

	public void onStart(String folderPath, Service service) {
	}

	public Service onRename(String newServicePath, Service service) {
		return service;
	}

	public void onRemove(String resourcePath, Service service) {
	}

	public void beforeStart(String folderPath, Service service) {
	}

	public void beforeStop(String folderPath, Service service) {
	}

	public void onStop(String folderPath, Service service) {
	}

	/** A data source is valid where this machine reaches it. */
	public void validateDatasource(String datasource, String serviceType, DataItemValidationResult validationResult) {
		validationResult.putIsValid(new File(datasource).exists());
	}

	public void test() {
	}

	public void shutdown() {
	}
}
