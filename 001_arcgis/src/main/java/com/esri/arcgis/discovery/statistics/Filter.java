package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Collection;

/** Which machines' statistics a report takes: all when none are named. */
public class Filter {
	private final Collection<String> machineNames = new ArrayList<String>();

	public Filter(Collection<String> machineNames) {
		this.machineNames.addAll(machineNames);
	}

	public Collection<String> getMachineNames() {
		return machineNames;
	}
}
