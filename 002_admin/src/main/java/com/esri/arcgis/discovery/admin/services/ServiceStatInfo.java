/*
 * Statistics of one service on one machine, kept as a JSON object. The first constructor seeds the
 * service's folder, name and type; setters then add the machine name and the pool counts and
 * times. ServiceManager.getServiceStats gathers one of these per machine from AppServer.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/** The instance statistics of one service. */
public class ServiceStatInfo extends JSONObject {
	public ServiceStatInfo(String folderName, String serviceName, String serviceType) {
		put("folderName", folderName);
		put("serviceName", serviceName);
		put("type", serviceType);
	}

	public ServiceStatInfo(String json) {
		super(json);
	}

	public void setMachineName(String machineName) {
		put("machineName", machineName);
	}

	/** @return false when the machine gave no statistics */
	public boolean isStatisticsAvailable() {
		// A missing flag counts as available, so only an explicit setStatisticsAvailable(false)
		// marks a machine that gave no statistics.
		return optBoolean("statisticsAvailable", true);
	}

	public void setStatisticsAvailable(boolean available) {
		put("statisticsAvailable", available);
	}

	public int getBusy() {
		return optInt("busy");
	}

	public int getFree() {
		return optInt("free");
	}

	public void setMax(int max) {
		put("max", max);
	}

	public void setBusy(int busy) {
		put("busy", busy);
	}

	public void setFree(int free) {
		put("free", free);
	}

	public void setNotCreated(int notCreated) {
		put("notCreated", notCreated);
	}

	public void setInitializing(int initializing) {
		put("initializing", initializing);
	}

	/**
	 * Transactions and busy time are stored as long, while the instance counts are int.
	 */
	public void setTransactions(long transactions) {
		put("transactions", transactions);
	}

	public void setTotalBusyTime(long totalBusyTime) {
		put("totalBusyTime", totalBusyTime);
	}
}
