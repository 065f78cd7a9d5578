package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.system.AoInitialize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This machine's licence: the licence information that its log configuration carries, granted by the engine's
 * licence check. Once started, it checks the licence now and every hour ({@link LicenseCheckTask}), logging a
 * licence that is missing or not granted.
 */
public class LicenseManager {
	private static final LicenseManager instance = new LicenseManager();

	Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	private ScheduledExecutorService scheduler;

	public static LicenseManager getInstance() {
		return instance;
	}

	/** Schedules the periodic licence check, once. */
	public synchronized void start() {
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "LicenseCheck");
				thread.setDaemon(true);
				return thread;
			});
			scheduler.scheduleAtFixedRate(new LicenseCheckTask(this), 0, 1, TimeUnit.HOURS);
		}
	}

	/** @throws AdminException when this machine has no licence information, or the engine grants no licence */
	public void checkLicense() throws AdminException {
		if (logger.getConfig().getLicenseInfo() == null) {
			throw new AdminException(AgsadminLogCode.LICENSE_NOT_FOUND);
		}
		try {
			new AoInitialize().initialize(EsriProductCode.SERVER.toInt());
		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.LICENSE_NOT_FOUND, e);
		}
	}
}
