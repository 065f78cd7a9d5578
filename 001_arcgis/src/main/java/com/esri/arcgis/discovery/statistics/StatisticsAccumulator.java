package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sums statistics per source until they are flushed. A running-instances event records its value
 * as an instance count; any other statistics event counts as a request taking its elapsed time.
 */
public class StatisticsAccumulator {
	private final Map<String, ServiceStatistics> statistics = new LinkedHashMap<String, ServiceStatistics>();

	public synchronized void addEvent(LogMessage msg) {
		ServiceStatistics stats = statsOf(msg.getSource());
		double value = msg.getElapsed() == null || msg.getElapsed().isEmpty() ? 0 : Double.parseDouble(msg.getElapsed());
		if (msg.getCode() == StatLogCode.INSTANCES_RUNNING.value()) {
			stats.getRunningInstancesStatistic().add(value);
		} else {
			stats.setTotalRequests(stats.getTotalRequests() + 1);
			stats.getResponseTimesStatistic().add(value);
		}
	}

	public synchronized void addStats(ServiceStatistics serviceStatistics) {
		statsOf(serviceStatistics.getSource()).include(serviceStatistics);
	}

	public synchronized List<ServiceStatistics> getStatistics() {
		return new ArrayList<ServiceStatistics>(statistics.values());
	}

	public synchronized void resetStatistics() {
		statistics.clear();
	}

	private ServiceStatistics statsOf(String source) {
		ServiceStatistics stats = statistics.get(source);
		if (stats == null) {
			stats = new ServiceStatistics(source);
			statistics.put(source, stats);
		}
		return stats;
	}
}
