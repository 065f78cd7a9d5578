package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.SoapRequest;

/** The SOAP request that runs one asynchronous GP job on a GP service's sync server objects. */
public class ExecuteJobRequest extends SoapRequest {
	private static final long serialVersionUID = 1L;
	private String jobID;

	public ExecuteJobRequest(RequestTarget target) {
		super(target);
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
}
