package com.esri.arcgis.discovery.nodeagent.impl;

/** Messages of the node agent's start, before and beside its log. */
public class StartupLogger {
	public static void sysout(String message) {
		System.out.println(message);
	}

	public static void error(String message, Throwable cause) {
		System.err.println(message);
		if (cause != null) {
			cause.printStackTrace();
		}
	}
}
