package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the jobs submitted to a cloud job store. The site registers no cloud stores (GPJobUtil gives no
 * store settings), so none is ever scanned and it finds nothing.
 */
public class CloudJobScanner implements Job.IJobScanner {
	public CloudJobScanner(String serviceFQName, JSONObject cloudJobConfig, Logger logger) {
	}

	public boolean pluckJobsAndPutIntoExecutorQueue(BlockingQueue<Job> queue, AtomicInteger availableSlots) {
		return false;
	}
}
