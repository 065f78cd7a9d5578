/*
 * Wraps file reads, writes and deletes in FSLockManagerLinux locks on the same path, waiting up to
 * a minute for each. Every lock is released in finally, so a failing operation still frees it.
 * Writes and deletes take the write lock, and reads take the read lock.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;

/** Reads, writes and deletes files under the file lock of their path. */
public class LockUtil {
	private static final long LOCK_WAIT_MILLIS = 60000L;

	public static void lockAndWriteFile(String content, String path) throws Exception {
		FSLock lock = acquire(FSLockManagerLinux.writeLock(path, LOCK_WAIT_MILLIS), path);
		try {
			FileUtil.writeStringToFile(path, content, true);
		} finally {
			lock.release();
		}
	}

	/** @return the file's text, or null if there is no such file */
	public static String lockAndReadFileAsString(String path) throws Exception {
		// A missing file returns null without taking a lock.
		if (!new File(path).isFile()) {
			return null;
		}
		FSLock lock = acquire(FSLockManagerLinux.readLock(path, LOCK_WAIT_MILLIS), path);
		try {
			return FileUtil.readFileAsString(path);
		} finally {
			lock.release();
		}
	}

	public static void lockAndDeleteFile(File file) throws Exception {
		FSLock lock = acquire(FSLockManagerLinux.writeLock(file.getPath(), LOCK_WAIT_MILLIS), file.getPath());
		try {
			file.delete();
		} finally {
			lock.release();
		}
	}

	private static FSLock acquire(FSLock lock, String path) throws IOException {
		// Turns a lock that was not obtained in time (null) into an IOException carrying the path.
		if (lock == null) {
			throw new IOException(path);
		}
		return lock;
	}
}
