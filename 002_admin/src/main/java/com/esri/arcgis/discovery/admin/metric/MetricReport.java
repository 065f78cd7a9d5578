/*
 * Accumulates per-service request statistics and service lifecycle events over a fixed series of
 * time slices, and renders them for one metric as JSON, CSV or HTML. The constructor fixes the set
 * of services and the slices. addMachineData and addMachineLifecycleData then fold in each
 * machine's data, and sort reorders the merged lifecycle lists, which getRunningFlag reads in list
 * order. Each renderer walks the metric's queries and, for every resource and metric type, writes
 * one value per slice taken from consolidatedData. When a slice has no statistics, a renderer can
 * fall back to getRunningFlag. Labels, keys and markup all come from the static decodedStrings
 * table.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.ServiceLifeTimeEvent;
import com.esri.arcgis.discovery.statistics.ServiceLifecycleEvents;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MetricReport {
	
	/**
	 * Maps each service name to one statistics entry per time slice, index-aligned with
	 * timeSlices; a null entry means no machine has reported data for that slice yet.
	 */
	HashMap<String, ServiceStatistics[]> consolidatedData;
	/**
	 * Lifecycle events by service. The constructor seeds this only for services matching a fixed
	 * prefix and suffix, and addMachineLifecycleData adds any other key it receives.
	 */
	HashMap<String, ServiceLifecycleEvents> lifecycleEvents;
	
	TimeSpan[] timeSlices;
	Metric metric;
	
	public HashMap<String, ServiceStatistics[]> getConsolidatedData() {
		return consolidatedData;
	}

	public TimeSpan[] getTimeSlices() {
		return timeSlices;
	}

	public Metric getMetric() {
		return metric;
	}

	/**
	 * Every service gets an all-null array of timeSlices2.length entries, so merges and renderers
	 * can index by slice position. Duplicate names collapse because services is a set.
	 */
	public MetricReport(Set<String> services, TimeSpan[] timeSlices2, Metric metric) {
		consolidatedData = new HashMap<String, ServiceStatistics[]>();
		lifecycleEvents = new HashMap<String, ServiceLifecycleEvents>();
		this.timeSlices = timeSlices2;
		this.metric = metric;
		
		int timesize = timeSlices2.length;
		for (String service : services) {
			consolidatedData.put(service, new ServiceStatistics[timesize]);
		}
		
		// Only services that both start and end with the given constants get an empty lifecycle
		// container up front.
		for (String service : services) {
			if (service.startsWith(decodedStrings[74]) && service.endsWith(decodedStrings[75])) {
				lifecycleEvents.put(service, new ServiceLifecycleEvents());
			}
		}
	}

	/**
	 * Builds an object holding the metric name, the metadata, the slice end times and, per query,
	 * an array of objects that each hold a service, a metric type and its values. Without
	 * consolidated data, only the name and metadata are present.
	 */
	public JSONObject toJSON() {
		JSONObject reportJSON = new JSONObject();
		reportJSON.put(decodedStrings[66], metric.getMetricName());
		reportJSON.put(decodedStrings[57], metric.getMetadata());
		
		if (consolidatedData != null && consolidatedData.size() > 0) {
			JSONArray timeDataJSONArray = new JSONArray();
			
			if (timeSlices != null) {
				for (int i = 0; i < timeSlices.length; i++) {
					timeDataJSONArray.put(timeSlices[i].endTime());
				}
		
				reportJSON.put(decodedStrings[62], timeDataJSONArray);
			} 
			
			// Each query gets its own inner array, so the output keeps the grouping of resources
			// and metric types by query.
			JSONArray serviceMetricTypes = new JSONArray();
			MetricQuery[] metricQueries = metric.getMetricQueries();
			for (MetricQuery query : metricQueries) {
				String[] services = query.resources;
				String[] metrictypes = query.metrictypes;
				
				JSONArray serviceJSON = new JSONArray();
				
				for (String service : services) {
					for (String metrictype : metrictypes) {
						JSONObject serviceMetricJSON = new JSONObject();
						// A resource that was not passed to the constructor has no entry and
						// produces no object, so a query's array can be shorter than resources
						// times metric types.
						ServiceStatistics[] stats = consolidatedData.get(service);						
						if (stats != null) {
							JSONArray statsJSONObject = new JSONArray();
							for (int i = 0; i < stats.length; i++) {
								// A null metric type skips every slice, leaving an empty values
								// array, while the service and the null type are still written
								// below.
								if (metrictype == null) {
									continue;
								}
								// A missing slice is emitted as null, except for the one metric
								// type excluded here, which goes on to the type checks below.
								if (stats[i] == null && !metrictype.equals(decodedStrings[70])) {
									// No statistics for this slice: lifecycle-tracked services report their running flag
									if ((metrictype.equals(decodedStrings[55]) || metrictype.equals(decodedStrings[58]))
											&& service.startsWith(decodedStrings[65])) {
										// getRunningFlag only ever answers 0 or null, so this cell
										// is either 0 or null.
										Integer runningFlag = getRunningFlag(service, timeSlices[i]
												.startTime(), timeSlices[i].endTime());
										if (runningFlag == null) {
											statsJSONObject.put(JSONObject.NULL);
										} else {
											statsJSONObject.put(runningFlag);
										}
									} else {
										statsJSONObject.put(JSONObject.NULL);
									}
								} else if (metrictype.equals(decodedStrings[56])) {
									statsJSONObject.put(stats[i].getTotalRequests());
								} else if (metrictype.equals(decodedStrings[73])) {
									statsJSONObject.put(stats[i].getFailedRequests());
								} else if (metrictype.equals(decodedStrings[59])) {
									statsJSONObject.put(stats[i].getUsageTimedoutRequests()
											+ stats[i].getWaitTimedoutRequests());
								} else if (metrictype.equals(decodedStrings[60])) {
									// A response-time maximum or average needs samples, so a slice
									// whose count is zero yields null instead.
									if (stats[i].getResponseTimesStatistic().getCount() == 0) {
										statsJSONObject.put(JSONObject.NULL);
									} else {
										statsJSONObject.put(stats[i].getResponseTimesStatistic().getMaximum());
									}
								} else if (metrictype.equals(decodedStrings[71])) {
									if (stats[i].getResponseTimesStatistic().getCount() == 0) {
										statsJSONObject.put(JSONObject.NULL);
									} else {
										statsJSONObject.put(stats[i].getResponseTimesStatistic().average());
									}
								} else if (metrictype.equals(decodedStrings[63])) {
									// The running-instance maximum is truncated to an int; for
									// example, 3.0 becomes 3.
									statsJSONObject.put((int)(stats[i].getRunningInstancesStatistic().getMaximum()));
								} else if (metrictype.equals(decodedStrings[54])) {
									statsJSONObject.put(stats[i].getRunningInstancesStatistic().average());
								} else if (metrictype.equals(decodedStrings[61])) {
									// The slice index plays no part here: every slice gets the
									// same array of names, which getLifecycleServiceNames computes
									// from the first slice.
									JSONArray lifecycleJSONArray = new JSONArray();
									String[] lifecycleServiceNames = this.getLifecycleServiceNames();
									for (String serviceName : lifecycleServiceNames) {
										lifecycleJSONArray.put(serviceName);
									}
									statsJSONObject.put(lifecycleJSONArray);
								} else {
									// An unknown metric type still yields one value per slice, a
									// fixed prefix followed by the type name, so the values array
									// keeps its length.
									statsJSONObject.put(decodedStrings[67] + metrictype);
								}
							}
							serviceMetricJSON.put(decodedStrings[68], service);
							serviceMetricJSON.put(decodedStrings[69], metrictype);	
							serviceMetricJSON.put(decodedStrings[72], statsJSONObject);
							serviceJSON.put(serviceMetricJSON);
						}	
					}
				}
				serviceMetricTypes.put(serviceJSON);
			}
			reportJSON.put(decodedStrings[64], serviceMetricTypes);
		}
		return reportJSON;
	}
	
	/**
	 * Produces a header line with one column per query, resource and metric type, then one row per
	 * slice that begins with its formatted end time. Without consolidated data, the result is an
	 * empty string.
	 */
	public String toCSV() {
		SimpleDateFormat formatter = new SimpleDateFormat(decodedStrings[38]);
		StringBuffer header = new StringBuffer("");
		
		if (consolidatedData != null && consolidatedData.size() > 0) {
			
			header.append(decodedStrings[53]);
			MetricQuery[] metricQueries = metric.getMetricQueries();
			
			for (int i = 0; i < metricQueries.length; i++) {
				MetricQuery query = metricQueries[i];
				String[] services = query.resources;
				String[] metrictypes = query.metrictypes; 
				
				int serviceSize = services.length;
				int metrictypesSize = metrictypes.length;
				
				for (int j = 0; j < serviceSize; j++) {
					for (int k = 0; k < metrictypesSize; k++) {
						// The column title is the metric type, a separator constant, then the
						// resource. For example, a query with two resources and three types adds
						// six columns, grouped by resource.
						header.append(',' + metrictypes[k] + decodedStrings[51] + services[j]);					
					}
					
				}
				
			}
			
			// With null timeSlices, only the header line is produced.
			if (timeSlices != null) {	
				for (int i = 0; i < timeSlices.length; i++) {
					header.append(decodedStrings[44]);
					header.append(formatter.format(new Date(timeSlices[i].endTime())));
					for (MetricQuery query : metricQueries) {
						String[] services = query.resources;
						String[] metrictypes = query.metrictypes; 
						
						int serviceSize = services.length;
						int metrictypesSize = metrictypes.length;
						for (int j = 0; j < serviceSize; j++) {
							for (int k = 0; k < metrictypesSize; k++) {
								// The comma is written before the lookup, so a resource without
								// statistics, or a value that is absent, still leaves an empty
								// cell and keeps the row aligned with the header.
								header.append(',');
								ServiceStatistics[] stats = consolidatedData.get(services[j]);
								
								if (stats != null) {
									// Unlike the JSON output, a missing value is written as
									// nothing between the commas rather than as a null marker.
									if (stats[i] == null && !metrictypes[k].equals(decodedStrings[37])) {
										if ((metrictypes[k].equals(decodedStrings[46]) || metrictypes[k]
												.equals(decodedStrings[40]))
												&& services[j].startsWith(decodedStrings[39])) {
											Integer runningFlag = getRunningFlag(services[j], timeSlices[i]
													.startTime(), timeSlices[i].endTime());
											if (runningFlag != null) {
												header.append(runningFlag);
											}
										}
									} else if (metrictypes[k].equals(decodedStrings[45])) {
										header.append(stats[i].getTotalRequests());
									} else if (metrictypes[k].equals(decodedStrings[52])) {
										header.append(stats[i].getFailedRequests());
									} else if (metrictypes[k].equals(decodedStrings[47])) {
										header.append(stats[i].getUsageTimedoutRequests()
												+ stats[i].getWaitTimedoutRequests());
									} else if (metrictypes[k].equals(decodedStrings[50])) {
										if (stats[i].getResponseTimesStatistic().getCount() != 0) {
											header.append(stats[i].getResponseTimesStatistic().getMaximum());
										}
									} else if (metrictypes[k].equals(decodedStrings[48])) {
										if (stats[i].getResponseTimesStatistic().getCount() != 0) {
											header.append(stats[i].getResponseTimesStatistic().average());
										}
									} else if (metrictypes[k].equals(decodedStrings[49])) {
										header.append((int) stats[i].getRunningInstancesStatistic().getMaximum());
									} else if (metrictypes[k].equals(decodedStrings[42])) {
										header.append(stats[i].getRunningInstancesStatistic().average());
									} else if (metrictypes[k].equals(decodedStrings[41])) {
										String[] lifecycleServiceNames = this
												.getLifecycleServiceNames();

										for (String serviceName : lifecycleServiceNames) {
											// The live names are concatenated with no separator
											// into a single cell.
											header.append(serviceName + "");
										}
									} else {
										header.append(decodedStrings[36] + metrictypes[k]);
									}
								}
							}
						}
					}
				}
				// Closing text is appended once, after all rows, and only when timeSlices is set.
				header.append(decodedStrings[43]);
			}
		}
		return header.toString();
	}
	
	/**
	 * Wraps the same table as toCSV in markup: a title with the metric name, a header row of type
	 * and resource cells, and one row per slice. Each row shows the raw end-time millisecond value
	 * instead of a formatted date. The closing markup at the end is added even when there is no
	 * data.
	 */
	public String toHTML() {
		StringBuffer body = new StringBuffer(decodedStrings[22] + metric.getMetricName() + decodedStrings[30]);
		
		if (consolidatedData != null && consolidatedData.size() > 0) {
			body.append(decodedStrings[28]);
			body.append(decodedStrings[34]);
			body.append(decodedStrings[2]);
			
			MetricQuery[] metricQueries = metric.getMetricQueries();
			for (int i = 0; i < metricQueries.length; i++) {
				MetricQuery query = metricQueries[i];
				String[] services = query.resources;
				String[] metrictypes = query.metrictypes; 
				
				int serviceSize = services.length;
				int metrictypesSize = metrictypes.length;
				
				for (int j = 0; j < serviceSize; j++) {
					for (int k = 0; k < metrictypesSize; k++) {
						body.append(decodedStrings[8] + metrictypes[k] + decodedStrings[26] + services[j]
								+ decodedStrings[6]);
					}
					
				}
			}
			
			body.append(decodedStrings[1]);
			
			if (timeSlices != null) {
				for (int i = 0; i < timeSlices.length; i++) {
					body.append(decodedStrings[4] + timeSlices[i].endTime() + decodedStrings[15]);
					for (MetricQuery query : metricQueries) {
						String[] services = query.resources;
						String[] metrictypes = query.metrictypes; 
						
						int serviceSize = services.length;
						int metrictypesSize = metrictypes.length;
						for (int j = 0; j < serviceSize; j++) {
							for (int k = 0; k < metrictypesSize; k++) {
								ServiceStatistics[] stats = consolidatedData.get(services[j]);
								
								// Cell markup is written only for resources with statistics and a
								// non-null type, so, unlike in the CSV, a row can have fewer cells
								// than the header.
								if (stats != null && metrictypes[k] != null) {
									body.append(decodedStrings[33]);
									if (stats[i] == null && !metrictypes[k].equals(decodedStrings[35])) {
										if ((metrictypes[k].equals(decodedStrings[24]) || metrictypes[k]
												.equals(decodedStrings[23]))
												&& services[j].startsWith(decodedStrings[16])) {
											Integer runningFlag = getRunningFlag(services[j], timeSlices[i]
													.startTime(), timeSlices[i].endTime());
											if (runningFlag == null) {
												body.append(decodedStrings[18]);
											} else {
												body.append(runningFlag);
											}
										} else {
											body.append(decodedStrings[9]);
										}
									} else if (metrictypes[k].equals(decodedStrings[31])) {
										body.append(stats[i].getTotalRequests());
									} else if (metrictypes[k].equals(decodedStrings[12])) {
										body.append(stats[i].getFailedRequests());
									} else if (metrictypes[k].equals(decodedStrings[17])) {
										body.append(stats[i].getUsageTimedoutRequests()
												+ stats[i].getWaitTimedoutRequests());
									} else if (metrictypes[k].equals(decodedStrings[5])) {
										if (stats[i].getResponseTimesStatistic().getCount() != 0) {
											body.append(stats[i].getResponseTimesStatistic().getMaximum());
										} else {
											body.append(decodedStrings[29]);
										}
									} else if (metrictypes[k].equals(decodedStrings[19])) {
										if (stats[i].getResponseTimesStatistic().getCount() != 0) {
											body.append(stats[i].getResponseTimesStatistic().average());
										} else {
											body.append(decodedStrings[20]);
										}
									} else if (metrictypes[k].equals(decodedStrings[25])) {
										body.append((int) stats[i].getRunningInstancesStatistic().getMaximum());
									} else if (metrictypes[k].equals(decodedStrings[7])) {
										body.append(stats[i].getRunningInstancesStatistic().average());
									} else if (metrictypes[k].equals(decodedStrings[13])) {
										// The lifecycle names become a nested list, with each name
										// wrapped in item markup.
										body.append(decodedStrings[21]);
										String[] lifecycleServiceNames = this.getLifecycleServiceNames();

										for (String serviceName : lifecycleServiceNames) {
											body.append(decodedStrings[0] + serviceName + decodedStrings[14]);
										}
										body.append(decodedStrings[10]);
									} else {
										body.append(decodedStrings[32] + metrictypes[k]);
									}
									body.append(decodedStrings[27]);
								}
							}
						}
					}
				}
				

				body.append(decodedStrings[3]);
			}
		}
		body.append(decodedStrings[11]);
		return body.toString();
	}
	
	/**
	 * Folds one machine's per-slice statistics into the totals. The first data for a slice is
	 * stored through the copy constructor, later data is added with include, and null entries are
	 * skipped. Keys that were not passed to the constructor are dropped, and each incoming array
	 * must be no longer than the number of slices.
	 */
	public void addMachineData(HashMap<String, ServiceStatistics[]> serviceData) {
		Set<String> keySet = serviceData.keySet();
		ServiceStatistics[] stats;
		for(String key: keySet) {
			stats = consolidatedData.get(key);
			if (stats != null) {
				ServiceStatistics[] mData = serviceData.get(key);
				for (int i = 0; i < mData.length; i ++) {
					if (mData[i] != null) {
						if (stats[i] == null) {
							stats[i] = new ServiceStatistics(mData[i]);
						} else {
							stats[i].include(mData[i]);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Merges one machine's lifecycle events per service, first creating an empty container for a
	 * service not seen before. As a result, this map can hold services outside the constructor's
	 * set.
	 */
	public void addMachineLifecycleData(HashMap<String, ServiceLifecycleEvents> lifecycle) {
		Set<String> keySet = lifecycle.keySet();
		for(String key: keySet) {
			ServiceLifecycleEvents mLifecycle = lifecycle.get(key);
			ServiceLifecycleEvents cLifeCycle = lifecycleEvents.get(key);
			if (cLifeCycle == null) {
				lifecycleEvents.put(key, new ServiceLifecycleEvents());
			}
			cLifeCycle = lifecycleEvents.get(key);
			cLifeCycle.merge(mLifecycle);
		}
	}
	
	/**
	 * Sorts each service's lifecycle events. getRunningFlag evaluates events in list order, so
	 * merged lists must be sorted before rendering.
	 */
	public void sort() {
		Set<String> keySet = lifecycleEvents.keySet();
		for(String key: keySet) {
			ServiceLifecycleEvents lifecycle = lifecycleEvents.get(key);
			if(lifecycle != null) {
				lifecycle.sort();
			}
		}
	}
	
	/**
	 * Collects the lifecycle services whose name ends with a fixed suffix and whose getRunningFlag
	 * over the first time slice is non-null. timeSlices must hold at least one slice.
	 */
	private String[] getLifecycleServiceNames() {
		List<String> liveServiceNames = new ArrayList<>();
		Set<String> keySet = lifecycleEvents.keySet();
		for(String key: keySet) {
			Integer runningFlag = null;
			if (key.endsWith(decodedStrings[76])) {
				runningFlag = getRunningFlag(key, timeSlices[0].startTime(), timeSlices[0].endTime());
				if (runningFlag != null) {
					liveServiceNames.add(key);
				}
			}
		}
		return liveServiceNames.toArray(new String[0]);
	}
	
	/**
	 * Replays the service's lifecycle events in list order against the slice bounds. A type-1
	 * event before the end sets the flag, a type-2 event at or before the start clears it, and any
	 * other event exactly at the end returns 0 at once. After the loop, a set flag returns 0; a
	 * clear flag returns null, as does a service with no lifecycle data. Example with a slice from
	 * 200 to 300: events (1 at 100) then (2 at 50) leave the flag cleared and give null, while the
	 * reverse order gives 0.
	 */
	private Integer getRunningFlag(String service, long startTimestamp, long endTimestamp) {
		ServiceLifecycleEvents allLifecycleEvents = lifecycleEvents.get(service);
		if (allLifecycleEvents != null) {
			
			int flag = 0;
			
			List<ServiceLifeTimeEvent> lifecycle = allLifecycleEvents.getServiceLifetimeEvents();
			// This local array shadows the lifecycleEvents field, so inside the loop the name
			// refers to this service's events only.
			ServiceLifeTimeEvent[] lifecycleEvents = lifecycle
					.toArray(new ServiceLifeTimeEvent[lifecycle.size()]);
					
			for (int k = 0; k < lifecycleEvents.length; k++) {
				if (lifecycleEvents[k].event == 1
						&& lifecycleEvents[k].timestamp < endTimestamp) {
					flag = 1;
				} else if (lifecycleEvents[k].event == 2
						&& lifecycleEvents[k].timestamp <= startTimestamp) {
					flag = 0;
				} else if (lifecycleEvents[k].timestamp == endTimestamp) {
					return 0;
				}
	 		}
				
			if (flag == 1) {
				return 0;
			} else {
				return null;
			}
			
		} else {
			return null;
		}
	}

	/**
	 * Table of label, key and markup strings that the renderers and the constructor look up by
	 * fixed positions.
	 */
	private static final String[] decodedStrings;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", ""
		};
		// Each entry is rebuilt by XORing every character with one of five constants chosen by its
		// position modulo 5, and is then interned, so equal entries share one instance.
		decodedStrings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] cTmp = encoded[n].toCharArray();
			for (int k = 0; k < cTmp.length; k++) {
				cTmp[k] ^= k % 5 == 0 ? 44 : k % 5 == 1 ? 6 : k % 5 == 2 ? 14 : k % 5 == 3 ? 17 : 75;
			}
			decodedStrings[n] = new String(cTmp).intern();
		}
	}
}
