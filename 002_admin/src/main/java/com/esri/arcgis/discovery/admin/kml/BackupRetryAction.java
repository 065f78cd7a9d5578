package com.esri.arcgis.discovery.admin.kml;

import java.util.concurrent.Callable;

/** One more try of a KMZ backup task: true once the store keeps the copy. */
class BackupRetryAction implements Callable<Boolean> {
	private final KmzBackupTask task;

	BackupRetryAction(KmzBackupTask task) {
		this.task = task;
	}

	@Override
	public Boolean call() throws Exception {
		task.manager.store.putKmzBackup(task.kmzItemName, task.pathToKmz);
		return true;
	}
}
