package com.esri.arcgis.discovery.admin.system;

/** The current async job was asked to stop. */
public class AsyncJobCancelledException extends Exception {
	private static final long serialVersionUID = 1L;
}
