package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A service's start and stop events. */
public class ServiceLifecycleEvents {
	private final List<ServiceLifeTimeEvent> events = new ArrayList<ServiceLifeTimeEvent>();

	public List<ServiceLifeTimeEvent> getServiceLifetimeEvents() {
		return events;
	}

	public void merge(ServiceLifecycleEvents other) {
		events.addAll(other.events);
	}

	/** Puts the events in time order. */
	public void sort() {
		events.sort(Comparator.comparingLong(e -> e.timestamp));
	}
}
