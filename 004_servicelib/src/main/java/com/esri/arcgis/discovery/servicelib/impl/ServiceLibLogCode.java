/*
 * Service-library log codes, each numbered 11001 plus its position in declaration order.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.logging.LogCode;

public enum ServiceLibLogCode implements LogCode {
	SOC_IS_INITIALIZED, SOC_NAME_ALREADY_SET, CONTEXT_DISABLED, INTERFACE_NOT_IMPL, SO_INSTANCE_DEBUG_INFO,
	SO_INSTANCE_RESUMING;

	public int value() {
		// Position sets the value, so SO_INSTANCE_RESUMING, the sixth, is 11006.
		return 11001 + ordinal();
	}
}
