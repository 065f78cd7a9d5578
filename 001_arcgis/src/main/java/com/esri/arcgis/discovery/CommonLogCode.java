/*
 * Shared log codes, each numbered by its position in the declaration.
 */
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

public enum CommonLogCode implements LogCode {
	DECRYPT_FAIL, EMPTY_NAME, EXP_TIME_POS_MSG, FOLDER_IN_USE, ILLEGAL_CHAR_IN_NAME, INVALID_FOLDER_NAME,
	INVALID_SVC_NAME, JMX_CONNECTION_FAILED, LOCK_CONFLICT_INFO, LOG_SVC_CONNXN_FAIL, RANGE_INVAILD,
	STORE_IN_USE_ERR;

	public int value() {
		// Numbers run from 9001, so DECRYPT_FAIL is 9001 and STORE_IN_USE_ERR is 9012; reordering
		// the constants renumbers them.
		return 9001 + ordinal();
	}
}
