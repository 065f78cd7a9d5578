/*
 * Statistics log codes numbered from 10001; INSTANCES_RUNNING is 10001, and StatisticsAccumulator
 * compares against it.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

public enum StatLogCode implements LogCode {
	INSTANCES_RUNNING;

	public int value() {
		return 10001 + ordinal();
	}
}
