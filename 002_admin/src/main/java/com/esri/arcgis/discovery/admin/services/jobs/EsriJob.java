package com.esri.arcgis.discovery.admin.services.jobs;

/** A geoprocessing job: its id and status. */
public class EsriJob {
	/** Control flag; stays false. */
	public static boolean stopLoops;

	private final String jobId;
	private final Object status;

	public EsriJob(String jobId, Object status) {
		this.jobId = jobId;
		this.status = status;
	}

	public String getJobId() {
		return jobId;
	}

	/** @return the status, a JSON value */
	public Object getStatus() {
		return status;
	}
}
