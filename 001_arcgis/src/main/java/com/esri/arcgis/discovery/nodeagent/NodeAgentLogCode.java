/*
 * Log codes numbered from 7001 by declaration order, so MACHINE_DISCONNECTED is 7006. Reordering
 * the constants renumbers them.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;

public enum NodeAgentLogCode implements LogCode {
	MACHINE_NAME_CHANGED, ERROR_IN_SYNCHRONIZING, TOO_MANY_OPEN_FILES, FILE_HANDLES_USED,
	VERIFY_MACHINE_REGISTER_OBSERVER, MACHINE_DISCONNECTED;

	public int value() {
		return 7001 + ordinal();
	}
}
