package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONObject;

/** Makes the platform service that settings describe: Spark, the one provider the site runs. */
public class PlatformServiceFactory {
	private static final PlatformServiceFactory instance = new PlatformServiceFactory();

	public static PlatformServiceFactory getInstance() {
		return instance;
	}

	public PlatformService create(JSONObject config) throws AdminException {
		PlatformService service = new Spark();
		service.initialize(config);
		return service;
	}
}
