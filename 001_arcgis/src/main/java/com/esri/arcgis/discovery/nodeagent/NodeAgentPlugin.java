package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/** A part of the node agent that runs while it runs; periodic ones are scheduled by the node agent. */
public interface NodeAgentPlugin {
	String getName();

	void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	void start() throws NodeAgentException;

	void stop() throws NodeAgentException;

	void uninstall() throws NodeAgentException;

	boolean isPeriodicTask();

	/** @return the minutes between two runs of a periodic task */
	long getPeriodicInterval();
}
