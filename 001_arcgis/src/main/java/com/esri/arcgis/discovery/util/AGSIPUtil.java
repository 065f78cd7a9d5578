package com.esri.arcgis.discovery.util;

/** Host names of this machine, as the site knows them. */
public class AGSIPUtil {
	public static String getFQLocalHost() throws Exception {
		return IPUtil.getFQLocalHost();
	}
}
