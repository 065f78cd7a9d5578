/*
 * Checked exception thrown by plugin and observer lifecycle calls. Each constructor takes a cause.
 */
package com.esri.arcgis.discovery.nodeagent;

public class NodeAgentException extends Exception {
	private static final long serialVersionUID = 1L;

	public NodeAgentException(Throwable cause) {
		super(cause);
	}

	public NodeAgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
