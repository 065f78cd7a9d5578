package com.esri.arcgis.discovery.util.gp;

/** Where GP jobs are kept: a folder, or a cloud store that the site registered. */
public class JobStoreUtil {
	public static final String CLOUD_STORE_PREFIX = "/cloudStores/";

	/** @return true when the jobs directory names a cloud store of the site */
	public static boolean isCloudJobDirectory(String jobsDirectory) {
		return jobsDirectory != null && jobsDirectory.startsWith(CLOUD_STORE_PREFIX);
	}
}
