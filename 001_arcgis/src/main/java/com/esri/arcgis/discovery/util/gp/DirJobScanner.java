package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the jobs submitted to a folder: one file per job, named by its id, holding its request properties
 * as JSON (or nothing). A job's file is removed when the job is queued.
 */
public class DirJobScanner implements Job.IJobScanner {
	private final File dir;

	public DirJobScanner(File dir) {
		this.dir = dir;
	}

	public boolean pluckJobsAndPutIntoExecutorQueue(BlockingQueue<Job> queue, AtomicInteger availableSlots) throws Exception {
		File[] files = dir.listFiles(File::isFile);
		if (files == null || files.length == 0 || queue.size() >= availableSlots.get()) {
			return false;
		}
		Arrays.sort(files);
		String properties = FileUtil.readFileAsString(files[0].getPath()).trim();
		if (!files[0].delete()) {
			return false;
		}
		queue.put(new Job(files[0].getName(), properties.isEmpty() ? null : new JSONObject(properties)));
		return true;
	}
}
