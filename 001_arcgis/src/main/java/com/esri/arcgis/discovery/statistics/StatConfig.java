/*
 * Holds the statistics settings and converts them to and from JSON under the keys statisticsDir,
 * enabled, samplingInterval and maxHistory. Keys missing from the JSON take the same defaults as a
 * new instance: enabled, sampled every 1 minute, maxHistory 0, no directory. equals and hashCode
 * cover all four fields, so two configs with the same settings compare equal.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;
import java.util.Objects;

/** The statistics settings: where they are kept, how often they are sampled and for how long. */
public class StatConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private String statisticsDir;
	private boolean statsEnabled = true;
	private int samplingInterval = 1;
	private int maxHistory = 0;

	public static StatConfig defaultStatConfig(String statsDir) {
		StatConfig config = new StatConfig();
		config.setStatisticsDir(statsDir);
		return config;
	}

	public static StatConfig fromJSONObject(JSONObject json) {
		StatConfig config = new StatConfig();
		config.setStatisticsDir(json.optString("statisticsDir", null));
		// The field statsEnabled is stored under the JSON key enabled, both here and in toJSON;
		// the other keys match their field names.
		config.setStatsEnabled(json.optBoolean("enabled", true));
		config.setSamplingInterval(json.optInt("samplingInterval", 1));
		config.setMaxHistory(json.optInt("maxHistory", 0));
		return config;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// Writes the same four keys that fromJSONObject reads.
		json.put("statisticsDir", statisticsDir);
		json.put("enabled", statsEnabled);
		json.put("samplingInterval", samplingInterval);
		json.put("maxHistory", maxHistory);
		return json;
	}

	public String getStatisticsDir() {
		return statisticsDir;
	}

	public void setStatisticsDir(String statisticsDir) {
		this.statisticsDir = statisticsDir;
	}

	public boolean getStatsEnabled() {
		return statsEnabled;
	}

	public void setStatsEnabled(boolean statsEnabled) {
		this.statsEnabled = statsEnabled;
	}

	/** @return the sampling interval in minutes */
	public int getSamplingInterval() {
		return samplingInterval;
	}

	public void setSamplingInterval(int samplingInterval) {
		this.samplingInterval = samplingInterval;
	}

	/** @return the days of statistics kept, 0 for all */
	public int getMaxHistory() {
		return maxHistory;
	}

	public void setMaxHistory(int maxHistory) {
		this.maxHistory = maxHistory;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StatConfig)) {
			return false;
		}
		StatConfig other = (StatConfig) o;
		// The directory is compared with Objects.equals, so two configs whose directories are both
		// null are equal.
		return Objects.equals(statisticsDir, other.statisticsDir) && statsEnabled == other.statsEnabled
				&& samplingInterval == other.samplingInterval && maxHistory == other.maxHistory;
	}

	@Override
	public int hashCode() {
		return Objects.hash(statisticsDir, statsEnabled, samplingInterval, maxHistory);
	}
}
