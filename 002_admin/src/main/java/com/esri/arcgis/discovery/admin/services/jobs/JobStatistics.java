/*
 * Carries four job counters (total, cancelled, failed and succeeded) and turns them into a
 * JSONObject through the static toJSON. The setters return this so the counts can be set in one
 * chain. Nothing here checks that the cancelled, failed and succeeded counts add up to the total.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

public class JobStatistics {

	/**
	 * The int counters start at 0, so any count that is never set is written to JSON as 0.
	 */
	private int totalNumberOfJobs;
	private int numberOfJobsCancelled;
	private int numberOfJobsFailed;
	private int numberOfJobsSucceeded;

	/**
	 * toJSON reads all four indices, and the array order differs from the order of the puts: index
	 * 2 holds the total, 0 cancelled, 3 failed and 1 succeeded.
	 */
	private static final String[] jsonKeys = new String[]{decode(""), decode(""), decode(""), decode("")};
	
	private static final String keyThree = decode("");
	
	private static final String keyFour = decode("");
	
	private static final String keyOne = decode("");
	
	private static final String keyTwo = decode("");

	// Unmasks a stored string by XOR with a repeating five-value key.
	private static String decode(final String masked) {
		// The mask scheme is the same as in the other job classes, with its own values: index 3
		// uses 109, and index 5 wraps back to 103.
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 103;
				break;
			case 1:
				mask = 64;
				break;
			case 2:
				mask = 72;
				break;
			case 3:
				mask = 109;
				break;
			default:
				mask = 68;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * 
	 * @param jobStats
	 * @return the JSON object representation
	 */

	public static JSONObject toJSON(final JobStatistics jobStats) {
		// The argument is checked before its getters are called. Each counter is written once
		// under its own key, so the resulting object always has these four entries.
		Args.checkForNull(jobStats);
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(jsonKeys[2], jobStats.getTotalNumberOfJobs());
		jsonObj.put(jsonKeys[0], jobStats.getNumberOfJobsCancelled());
		jsonObj.put(jsonKeys[3], jobStats.getNumberOfJobsFailed());
		jsonObj.put(jsonKeys[1], jobStats.getNumberOfJobsSucceeded());
		return jsonObj;
	}

	
	public int getTotalNumberOfJobs() {
		return totalNumberOfJobs;
	}

	/**
	 * Returns this so the setters can be chained, as in new
	 * JobStatistics().setTotalNumberOfJobs(n).setNumberOfJobsFailed(f).
	 */
	public JobStatistics setTotalNumberOfJobs(final int totalNumberOfJobs) {
		this.totalNumberOfJobs = totalNumberOfJobs;
		return this;
	}

	/**
	 * 
	 * @return the number of jobs cancelled
	 */
	public int getNumberOfJobsCancelled() {
		return numberOfJobsCancelled;
	}

	public JobStatistics setNumberOfJobsCancelled(final int numberOfJobsCancelled) {
		this.numberOfJobsCancelled = numberOfJobsCancelled;
		return this;
	}

	/**
	 * 
	 * @return the number of jobs failed
	 */
	public int getNumberOfJobsFailed() {
		return numberOfJobsFailed;
	}

	public JobStatistics setNumberOfJobsFailed(final int numberOfJobsFailed) {
		this.numberOfJobsFailed = numberOfJobsFailed;
		return this;
	}

	/**
	 * 
	 * @return number of jobs succeeded
	 */
	public int getNumberOfJobsSucceeded() {
		return numberOfJobsSucceeded;
	}

	public JobStatistics setNumberOfJobsSucceeded(final int numberOfJobsSucceeded) {
		this.numberOfJobsSucceeded = numberOfJobsSucceeded;
		return this;
	}
}
