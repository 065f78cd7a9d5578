/*
 * Callbacks the node agent makes at each lifecycle step: load once after creation, then install,
 * upgrade, start, stop or uninstall, each start, stop and uninstall with a before and an after
 * call. The agent ignores beforeStart's result.
 */
package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/** Is told of each step of the node agent's lifecycle. */
public interface NodeAgentObserver {
	String getName();

	void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	void upgrade() throws NodeAgentException;

	boolean beforeStart() throws NodeAgentException;

	void afterStart() throws NodeAgentException;

	void beforeStop() throws NodeAgentException;

	void afterStop() throws NodeAgentException;

	void beforeUninstall() throws NodeAgentException;

	void afterUninstall() throws NodeAgentException;
}
