package com.esri.arcgis.discovery.nodeagent;

/** A plugin's work that the node agent runs at the plugin's interval. */
public abstract class NodeAgentPeriodicTask implements Runnable {
	public abstract void run();
}
