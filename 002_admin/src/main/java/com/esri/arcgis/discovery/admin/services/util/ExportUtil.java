package com.esri.arcgis.discovery.admin.services.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** Text forms of the site's exported data. */
public class ExportUtil {
	/** @return the date and time, long form, in the default locale */
	public static String getlocalizedDate(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault()).format(date);
	}
}
