package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/** Step messages of the admin; later constants are appended so that the numbers stay. */
public enum AgsadminMessages implements LogCode {
	UPGRADE_1_OF_2_STARTED, UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_STARTED, UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_COMPLETED,
	UPGRADE_1_OF_2_CHANGED_SITE_MODE_EDITABLE, UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_STARTED,
	UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_COMPLETED, UPGRADE_1_OF_2_CONFIG_STORE_UPGRADE_XML, UPGRADE_1_OF_2_WS_STARTING,
	UPGRADE_1_OF_2_WS_STARTED, UPGRADE_1_OF_2_COMPLETED, UPGRADE_1_OF_2_FAILED;

	public int value() {
		return 8501 + ordinal();
	}
}
