package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;

/** The job stores of GP services. */
public class GPJobUtil {
	/**
	 * @return the settings of the cloud store that a GP service's jobs directory names, or null: the site
	 *         registers no cloud stores
	 */
	public static JSONObject processCloudStoreJobDir(String jobStoreDirs, Service service, Logger logger) {
		logger.debug("No cloud store of the site holds " + jobStoreDirs);
		return null;
	}
}
