package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** An asynchronous GP job waiting to run: its id and the properties of the request that submitted it. */
public class Job {
	/** Finds submitted jobs and queues them for the executor threads. */
	public interface IJobScanner {
		/** Queues one more job while there are free slots; @return true when it queued one */
		boolean pluckJobsAndPutIntoExecutorQueue(BlockingQueue<Job> queue, AtomicInteger availableSlots) throws Exception;
	}

	private final String jobID;
	private final JSONObject requestProperties;

	public Job(String jobID, JSONObject requestProperties) {
		this.jobID = jobID;
		this.requestProperties = requestProperties;
	}

	public String getJobID() {
		return jobID;
	}

	/** @return the request properties, or null when the job has none */
	public JSONObject getRequestProperties() {
		return requestProperties;
	}
}
