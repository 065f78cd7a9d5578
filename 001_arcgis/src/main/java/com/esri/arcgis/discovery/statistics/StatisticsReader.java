/*
 * Reads the day files that StatisticsStore's Writer puts in one machine folder, each line a JSON
 * record of one source and one interval. getTimeSpan derives the covered range from the file
 * names. getData parses every line, keeps the requested sources and sums each record into the
 * first time slice that contains its time. It uses read to build statistics of the kind this
 * reader was made for. getLifecycleData returns an empty map.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Reads one machine's statistics files (see {@link StatisticsStore}): request usage or running
 * instances per source and time slice. The files hold no lifecycle events.
 */
public class StatisticsReader {
	private final File machineDir;
	private final StatType type;

	StatisticsReader(File machineDir, StatType type) {
		this.machineDir = machineDir;
		this.type = type;
	}

	public String getMachineName() {
		return machineDir.getName();
	}

	/** @return the days that the machine's files cover */
	public TimeSpan getTimeSpan() {
		long start = Long.MAX_VALUE, end = Long.MIN_VALUE;
		for (File file : files()) {
			try {
				// parse reads the leading date and ignores the .stats ending. The day starts at
				// midnight in the default time zone, and the end is set 24 hours after the latest
				// start.
				long day = new SimpleDateFormat("yyyy-MM-dd").parse(file.getName()).getTime();
				start = Math.min(start, day);
				end = Math.max(end, day + TimeUnit.DAYS.toMillis(1));
			} catch (Exception e) {
				// not a day's file
			}
		}
		// If no file name parses, start stays above end and the span is 0 to 0.
		return start > end ? new TimeSpan(0L, 0L) : new TimeSpan(start, end);
	}

	/** @return for each of the sources that has statistics, its statistics in each slice (null where none) */
	public HashMap<String, ServiceStatistics[]> getData(Set<String> sources, TimeSpan[] slices) throws Exception {
		HashMap<String, ServiceStatistics[]> data = new HashMap<String, ServiceStatistics[]>();
		for (File file : files()) {
			for (String line : FileUtil.readFileAsString(file.getPath()).split("\n")) {
				if (line.trim().isEmpty()) {
					continue;
				}
				JSONObject json = new JSONObject(line);
				String source = json.getString("source");
				// Records of sources that were not asked for are skipped. Because of the break, a
				// record goes into at most one slice: the first one whose includes accepts its
				// time.
				for (int i = 0; i < slices.length && sources.contains(source); i++) {
					if (slices[i].includes(json.getLong("time"))) {
						// An array is made only when a source has a matching record, so sources
						// without data are absent from the map, and slices without data stay null.
						ServiceStatistics[] stats = data.computeIfAbsent(source, s -> new ServiceStatistics[slices.length]);
						ServiceStatistics read = read(source, json);
						if (stats[i] == null) {
							stats[i] = read;
						} else {
							stats[i].include(read);
						}
						break;
					}
				}
			}
		}
		return data;
	}

	public HashMap<String, ServiceLifecycleEvents> getLifecycleData(Set<String> services) {
		return new HashMap<String, ServiceLifecycleEvents>();
	}

	private ServiceStatistics read(String source, JSONObject json) {
		ServiceStatistics stats = new ServiceStatistics(source);
		// An instance reader reads only runningInstances. Any other type reads the four counters
		// and responseTimes and leaves the other statistic empty.
		if (type == StatType.INSTANCE_STAT) {
			stats.setRunningInstancesStatistic(statistic(json.getJSONObject("runningInstances")));
		} else {
			stats.setTotalRequests(json.getLong("totalRequests"));
			stats.setFailedRequests(json.getLong("failedRequests"));
			stats.setUsageTimedoutRequests(json.getLong("usageTimedoutRequests"));
			stats.setWaitTimedoutRequests(json.getLong("waitTimedoutRequests"));
			stats.setResponseTimesStatistic(statistic(json.getJSONObject("responseTimes")));
		}
		return stats;
	}

	private static Statistic statistic(JSONObject json) {
		Statistic statistic = new Statistic();
		statistic.setCount(json.getLong("count"));
		statistic.setSum(json.getDouble("sum"));
		statistic.setMaximum(json.getDouble("maximum"));
		return statistic;
	}

	private File[] files() {
		// Only names ending in .stats are listed, and a missing folder gives an empty array.
		File[] files = machineDir.listFiles((dir, name) -> name.endsWith(StatisticsStore.FILE_SUFFIX));
		return files == null ? new File[0] : files;
	}
}
