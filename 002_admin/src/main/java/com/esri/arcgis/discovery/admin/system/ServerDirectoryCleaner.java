package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Cleans a jobs directory of the site: deletes the job folders whose time is up and the files left
 * behind by deleted ones, and marks failed a job still running past its service's time. Once started,
 * it cleans each jobs directory of the open site now and every hour, like the licence check.
 */
public class ServerDirectoryCleaner {
	/** How often the site's jobs directories are cleaned, and how long a finished job's folder is kept. */
	private static final long PERIOD_HOURS = 1;
	private static ScheduledExecutorService scheduler;
	private static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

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

	/** Schedules the periodic cleaning of the open site's jobs directories, once. */
	public static synchronized void start() {
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "ServerDirectoryCleaner");
				thread.setDaemon(true);
				return thread;
			});
			scheduler.scheduleAtFixedRate(ServerDirectoryCleaner::cleanJobsDirectories, 0, PERIOD_HOURS, TimeUnit.HOURS);
		}
	}

	/** Cleans each jobs directory of the open site; a running job is given the longest usage time of the site's services. */
	static void cleanJobsDirectories() {
		try {
			SiteManager site = SiteManager.getInstance();
			ServiceManager services = site.getServiceManager();
			long serviceTimeout = 0;
			for (Folder folder : services.getAllFolders()) {
				for (Service service : services.getAllServices(folder.getName())) {
					serviceTimeout = Math.max(serviceTimeout, TimeUnit.SECONDS.toMillis(service.getMaxUsageTime()));
				}
			}
			for (ServerDirectory dir : site.getSystemManager().getAllDirectories(ServerDirectoryType.JOBS)) {
				new ServerDirectoryCleaner(site.getSystemManager(), new File(dir.getDirectoryPath()),
						TimeUnit.HOURS.toMillis(PERIOD_HOURS), serviceTimeout).clean();
			}
		} catch (RuntimeException e) {
			logger.debug(e);
		}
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
