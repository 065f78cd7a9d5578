/*
 * Log codes numbered from 7101 by declaration order, so VMRO_VERIFIED_MACHINE_INFO is 7105.
 * getMessage passes its arguments to the params method that LogCode supplies and returns the
 * resulting message.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;

public enum NodeAgentMessages implements LogCode {
	VMRO_DISCONNECTING_FROM_SITE, VMRO_UNABLE_TO_GET_MACHINE_NAME_FROM_MACHINE_CONFIG_RETRYING,
	VMRO_UNABLE_TO_VERIFY_CURRENT_MACHINE_INFO_AFTER_RETRIES, VMRO_UNABLE_TO_GET_MACHINE_INFO_FROM_CONFIG_STORE_RETRYING,
	VMRO_VERIFIED_MACHINE_INFO;

	public int value() {
		return 7101 + ordinal();
	}

	public String getMessage(Object... args) {
		return params(args).message();
	}
}
