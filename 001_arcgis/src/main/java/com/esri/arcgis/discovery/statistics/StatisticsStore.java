/*
 * Keeps statistics under one root folder, with a subfolder per machine named by its fully
 * qualified host name and one file per day. Writer appends one JSON line per source for an
 * interval to the local machine's file for that interval's day. The readers from getReaders read
 * each machine folder back, and Compactor deletes a machine's old files. toJSON defines the line
 * format that StatisticsReader parses.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Statistics kept on disk: one folder per machine, one file per day, one JSON line per source and
 * interval.
 */
public class StatisticsStore {
	static final String FILE_SUFFIX = ".stats";

	private final String path;
	private Logger logger;

	public StatisticsStore(String path) throws IOException {
		this.path = path;
		File dir = new File(path);
		// An existing folder is reused; construction fails only when the folder is missing and
		// cannot be made.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + path);
		}
	}

	public String getPath() {
		return path;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/** @return a reader of the given statistics for each machine that has a folder here */
	public List<StatisticsReader> getReaders(StatType type) {
		List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
		File[] dirs = new File(path).listFiles(File::isDirectory);
		for (File dir : dirs == null ? new File[0] : dirs) {
			readers.add(new StatisticsReader(dir, type));
		}
		return readers;
	}

	public Writer getWriter() {
		return new Writer();
	}

	public Compactor getCompactorFor(String machine) {
		return new Compactor(machine);
	}

	/**
	 * Both statistics are written whatever kind is being recorded, so the same line serves both
	 * the usage reader and the instance reader.
	 */
	static JSONObject toJSON(long time, ServiceStatistics stats) {
		JSONObject json = new JSONObject();
		json.put("time", time);
		json.put("source", stats.getSource());
		json.put("totalRequests", stats.getTotalRequests());
		json.put("failedRequests", stats.getFailedRequests());
		json.put("usageTimedoutRequests", stats.getUsageTimedoutRequests());
		json.put("waitTimedoutRequests", stats.getWaitTimedoutRequests());
		json.put("responseTimes", toJSON(stats.getResponseTimesStatistic()));
		json.put("runningInstances", toJSON(stats.getRunningInstancesStatistic()));
		return json;
	}

	private static JSONObject toJSON(Statistic statistic) {
		JSONObject json = new JSONObject();
		json.put("count", statistic.getCount());
		json.put("sum", statistic.getSum());
		json.put("maximum", statistic.getMaximum());
		return json;
	}

	/** Appends the statistics of an interval to this machine's file of the day. */
	public class Writer {
		/**
		 * The lock belongs to one Writer, and each getWriter call returns a new one, so separate
		 * writers do not exclude each other. An empty list returns before any folder or file is
		 * touched.
		 */
		public synchronized void write(long intervalTime, List<ServiceStatistics> statistics) {
			if (statistics.isEmpty()) {
				return;
			}
			try {
				File dir = new File(path, IPUtil.getFQLocalHost());
				dir.mkdirs();
				// The file is picked by the interval's time in the default time zone, not by when
				// the write happens.
				String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(intervalTime));
				// The file opens in append mode, so each write adds lines to the day's file.
				try (FileWriter out = new FileWriter(new File(dir, day + FILE_SUFFIX), true)) {
					for (ServiceStatistics stats : statistics) {
						out.write(toJSON(intervalTime, stats).toString() + "\n");
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Removes a machine's statistics files older than a number of days. */
	public class Compactor {
		private final String machine;

		Compactor(String machine) {
			this.machine = machine;
		}

		public void deleteOlderThan(int days) {
			// Age is judged by each file's last-modified time, not by the date in its name:
			// deleteOlderThan(30) removes files last changed more than 30 days ago.
			long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
			File[] files = new File(path, machine).listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.getName().endsWith(FILE_SUFFIX) && file.lastModified() < oldest) {
						file.delete();
					}
				}
			}
		}
	}
}
