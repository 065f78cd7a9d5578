package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/** A watcher for a one-time read: it takes no action on the event. */
public class BasicWatcher implements Watcher {
	@Override
	public void process(WatchedEvent event) {
	}
}
