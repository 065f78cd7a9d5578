package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;

/**
 * Cleans a jobs directory of the site: deletes the job folders whose time is up and the files left
 * behind by deleted ones, and marks failed a job still running past its service's time.
 */
public class ServerDirectoryCleaner {
	private final SystemManager systemManager;
	private final File directory;
	private final long directoryTimeout;
	private final long serviceTimeout;

	public ServerDirectoryCleaner(SystemManager systemManager, File directory, long directoryTimeout, long serviceTimeout) {
		this.systemManager = systemManager;
		this.directory = directory;
		this.directoryTimeout = directoryTimeout;
		this.serviceTimeout = serviceTimeout;
	}

	public void clean() {
		GPJobsCleanerStatusCache cache = new GPJobsCleanerStatusCache(directory, directoryTimeout, serviceTimeout);
		directory.listFiles(new OrphanFileFilter(this));
		for (File entry : systemManager.listServerDirectory(directory)) {
			String jobId = entry.getName();
			if (!entry.isDirectory()) {
				continue;
			}
			if (cache.isJobExpired(jobId)) {
				FileUtil.deleteDir(entry.getPath());
				cache.remove(jobId);
			} else if (cache.getStatus(jobId) <= 3 && entry.lastModified() < System.currentTimeMillis() - serviceTimeout) {
				cache.markFailed(jobId);
			}
		}
		cache.store();
	}
}
