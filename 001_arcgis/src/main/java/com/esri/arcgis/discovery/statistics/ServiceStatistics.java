/*
 * Holds one source's four request counters plus running statistics of response times and running
 * instances. include sums another instance into this one. The copy constructor,
 * StatisticsAccumulator and StatisticsReader use it to merge intervals and machines. The setters
 * let the reader fill each field from a JSON line.
 */
package com.esri.arcgis.discovery.statistics;

import java.io.Serializable;

/** The statistics of one source (a service) over one interval. */
public class ServiceStatistics implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The key that statistics are grouped by; it is null after the no-argument constructor.
	 */
	private String source;
	private long totalRequests;
	private long failedRequests;
	private long usageTimedoutRequests;
	private long waitTimedoutRequests;
	/**
	 * Both Statistic fields start empty rather than null, so include can merge them directly;
	 * setting either to null would make include throw.
	 */
	private Statistic responseTimesStatistic = new Statistic();
	private Statistic runningInstancesStatistic = new Statistic();

	public ServiceStatistics() {
	}

	public ServiceStatistics(String source) {
		this.source = source;
	}

	/**
	 * Builds a fresh instance and includes other into it, so the new Statistic objects are not
	 * shared with other.
	 */
	public ServiceStatistics(ServiceStatistics other) {
		this(other.source);
		include(other);
	}

	/** Adds the other statistics to these. */
	public void include(ServiceStatistics other) {
		// Counters add up: 10 total requests plus 5 gives 15. The two Statistic parts merge count,
		// sum and maximum.
		totalRequests += other.totalRequests;
		failedRequests += other.failedRequests;
		usageTimedoutRequests += other.usageTimedoutRequests;
		waitTimedoutRequests += other.waitTimedoutRequests;
		responseTimesStatistic.include(other.responseTimesStatistic);
		runningInstancesStatistic.include(other.runningInstancesStatistic);
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getTotalRequests() {
		return totalRequests;
	}

	public void setTotalRequests(long totalRequests) {
		this.totalRequests = totalRequests;
	}

	public long getFailedRequests() {
		return failedRequests;
	}

	public void setFailedRequests(long failedRequests) {
		this.failedRequests = failedRequests;
	}

	public long getUsageTimedoutRequests() {
		return usageTimedoutRequests;
	}

	public void setUsageTimedoutRequests(long usageTimedoutRequests) {
		this.usageTimedoutRequests = usageTimedoutRequests;
	}

	public long getWaitTimedoutRequests() {
		return waitTimedoutRequests;
	}

	public void setWaitTimedoutRequests(long waitTimedoutRequests) {
		this.waitTimedoutRequests = waitTimedoutRequests;
	}

	public Statistic getResponseTimesStatistic() {
		return responseTimesStatistic;
	}

	public void setResponseTimesStatistic(Statistic responseTimesStatistic) {
		this.responseTimesStatistic = responseTimesStatistic;
	}

	public Statistic getRunningInstancesStatistic() {
		return runningInstancesStatistic;
	}

	public void setRunningInstancesStatistic(Statistic runningInstancesStatistic) {
		this.runningInstancesStatistic = runningInstancesStatistic;
	}
}
