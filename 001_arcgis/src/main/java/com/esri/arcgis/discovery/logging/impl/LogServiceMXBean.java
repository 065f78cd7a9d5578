/*
 * Declares the management operations of the log service: setting and reading its configuration,
 * reading when it started, logging a message and getting back a Level, resetting the current log,
 * adding service statistics and stopping.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;

import java.util.List;

/** The per-machine log service, reached over JMX. */
public interface LogServiceMXBean {
	void configure(LogConfig configuration);

	LogConfig getConfiguration();

	long getStartupTime();

	String getStartupTimestamp();

	Level log(LogMessage msg);

	void stop();

	void resetCurrentLog() throws Exception;

	void addStatistics(List<ServiceStatistics> statsList);
}
