package com.esri.arcgis.discovery.logging.impl;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** Writes each record as the log-file line its message already holds. */
public class AGSFormatter extends Formatter {
	@Override
	public String format(LogRecord record) {
		return record.getMessage();
	}
}
