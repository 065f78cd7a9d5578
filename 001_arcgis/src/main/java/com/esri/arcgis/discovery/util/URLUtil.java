package com.esri.arcgis.discovery.util;

public class URLUtil {
	/** @return the URL up to its query */
	public static String getUrlWithoutQueryParameters(String url) {
		int query = url.indexOf('?');
		return query < 0 ? url : url.substring(0, query);
	}
}
