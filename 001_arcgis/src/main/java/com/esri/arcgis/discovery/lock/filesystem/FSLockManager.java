package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Date;

/** Cross-process file locks on this platform's lock manager. */
public class FSLockManager {
	private static final FSLockManager instance = new FSLockManager();

	public static FSLockManager getInstance() {
		return instance;
	}

	/** @return the exclusive lock, or null if it was not had within the time */
	public FSLock globalExclusiveLock(String lockFile, long timeoutMillis) throws Exception {
		return writeLock(lockFile, timeoutMillis);
	}

	public static FSLock writeLock(String path, long timeoutMillis) throws Exception {
		return FSLockManagerLinux.writeLock(path, timeoutMillis);
	}

	/** Records which process holds the lock, beside the lock file. */
	public static void writeLockInfo(File lockFile) throws Exception {
		FileUtil.writeStringToFile(lockFile.getPath() + FSLockManagerLinux.INFO_EXT,
				ManagementFactory.getRuntimeMXBean().getName() + " " + new Date(), true);
	}
}
