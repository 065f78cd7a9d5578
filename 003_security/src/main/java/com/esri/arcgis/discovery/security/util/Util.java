package com.esri.arcgis.discovery.security.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class Util {
	public static boolean b;

	/** @return the value of the request parameter whose name equals the given one, ignoring case; null if none */
	public static String getParamIgnoreCase(String name, HttpServletRequest request) {
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String param = names.nextElement();
			if (param.equalsIgnoreCase(name)) {
				return request.getParameter(param);
			}
		}
		return null;
	}
}
