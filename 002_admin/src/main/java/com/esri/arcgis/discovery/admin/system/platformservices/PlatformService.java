package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/** A program that the site runs on each of its machines beside the services (Spark, ZooKeeper). */
public interface PlatformService {
	/** Takes the service's settings, as the config store keeps them. */
	void initialize(JSONObject config);

	String getId();

	String getProvider();

	PlatformServiceType getType();

	boolean supportsStart();

	boolean supportsStop();

	/** Starts the service on this machine. */
	State start() throws AdminException;

	State stop() throws AdminException;

	/** @return the service's state on this machine */
	State status() throws AdminException;

	JSONObject toJSON(Object... filters);
}
