/*
 * Holds one page of a job search (the query that produced it, the jobs found, the total hit count,
 * the page start, the next page start and the page size) and turns it into a JSONObject. The
 * setters return this, so a caller can fill every field in one chained expression before passing
 * the object to the static toJSON. toJSON writes the scalar fields under entries of jsonKeys,
 * hands the query to JobSearchQuery.toJSON and hands the job list to searchResultsToJSON, which
 * flattens each job into a one-entry object.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.List;

public class JobSearchResults {

	private List<EsriJob> searchResults;
	private JobSearchQuery query;
	private int totalNumberOfHits;
	/**
	 * Nothing in this class derives nextStart from start and numberOfResults, so the caller must
	 * set the three values consistently.
	 */
	private int nextStart;
	private int start;
	private int numberOfResults;

	public static final String TOTAL_NUMBER_OF_RESULTS = "total";

	public static final String QUERY = "query";

	public static final String START = "start";

	public static final String NEXT_START = "nextStart";

	public static final String SEARCH_RESULTS = "results";

	public static final String NUMBER_OF_RESULTS = "num";

	/**
	 * Built once when the class loads. toJSON reads indices 0 through 5, so the array must keep at
	 * least six entries in this order.
	 */
	private static final String[] jsonKeys = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

	// Unmasks a stored string by XOR with a repeating five-value key.
	private static String decode(final String masked) {
		// XOR is its own inverse, so masking the output again with the same key restores the
		// input. The mask is chosen by position modulo 5: for example, index 7 gives 7 % 5 = 2 and
		// uses mask 119. The result is interned, so equal keys share one String instance.
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 12;
				break;
			case 1:
				mask = 2;
				break;
			case 2:
				mask = 119;
				break;
			case 3:
				mask = 53;
				break;
			default:
				mask = 32;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * 
	 * @return the list of jobs
	 */

	public List<EsriJob> getSearchResults() {
		return searchResults;
	}

	/**
	 * Only the reference is stored, so later changes to the caller's list show up in the next
	 * toJSON output.
	 */
	public JobSearchResults setSearchResults(final List<EsriJob> searchResults) {
		this.searchResults = searchResults;
		return this;
	}

	/**
	 * 
	 * @return total result items
	 */
	public int getTotalNumberOfHits() {
		return totalNumberOfHits;
	}

	public JobSearchResults setTotalNumberOfHits(final int totalNumberOfHits) {
		this.totalNumberOfHits = totalNumberOfHits;
		return this;
	}

	/**
	 * 
	 * @return the JobSearchQuery
	 */
	public JobSearchQuery getQuery() {
		return query;
	}

	public JobSearchResults setQuery(final JobSearchQuery query) {
		this.query = query;
		return this;
	}

	/**
	 * 
	 * @return the next start
	 */
	public int getNextStart() {
		return nextStart;
	}

	public JobSearchResults setNextStart(final int nextStart) {
		this.nextStart = nextStart;
		return this;
	}

	/**
	 * 
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	public JobSearchResults setStart(final int start) {
		this.start = start;
		return this;
	}

	public int getNumberOfResults() {
		return numberOfResults;
	}

	public JobSearchResults setNumberOfResults(int numberOfResults) {
		this.numberOfResults = numberOfResults;
		return this;
	}

	/**
	 * 
	 * @param jobSearchResults
	 * @return the JSONObject representation of the search results
	 */
	public static JSONObject toJSON(final JobSearchResults jobSearchResults) {
		boolean stopLoops = EsriJob.stopLoops;

		// The argument is checked before any getter runs on it.
		Args.checkForNull(jobSearchResults);

		JSONObject searchResultsJSON = new JSONObject();
		searchResultsJSON.put(jsonKeys[1], jobSearchResults
				.getTotalNumberOfHits());
		searchResultsJSON.put(jsonKeys[3], jobSearchResults
				.getNumberOfResults());
		// The stored query goes to JobSearchQuery.toJSON as it is, so a null query reaches that
		// method unchanged.
		searchResultsJSON.put(jsonKeys[5], JobSearchQuery.toJSON(jobSearchResults.getQuery()));
		searchResultsJSON.put(jsonKeys[0], jobSearchResults.getStart());
		searchResultsJSON.put(jsonKeys[2], jobSearchResults.getNextStart());
		// The list is walked with a for-each loop, so a null list throws NullPointerException
		// there, after the other keys have already been put.
		searchResultsJSON.put(jsonKeys[4], searchResultsToJSON(jobSearchResults
				.getSearchResults()));

		if (SiteManager.flowToggle) {
			EsriJob.stopLoops = !stopLoops;
		}
		return searchResultsJSON;
	}

	/**
	 * Jobs that are null or have a null id are skipped without a placeholder, so array positions
	 * need not match list positions. For example, the list [A, null, B] gives a two-element array.
	 * Each kept job becomes its own object that maps its id to its status.
	 */
	private static JSONArray searchResultsToJSON(final List<EsriJob> jobs) {
		boolean stopLoops = EsriJob.stopLoops;
		JSONArray searchResultsArray = new JSONArray();
		for (EsriJob job : jobs) {
			if (job != null && job.getJobId() != null) {
				JSONObject jobJSON = new JSONObject();
				jobJSON.putOpt(job.getJobId(), job.getStatus());
				searchResultsArray.put(jobJSON);
			}
			if (stopLoops) {
				break;
			}
		}
		return searchResultsArray;
	}

}
