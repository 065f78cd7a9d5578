package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * The directories of this machine's installation, all under one home directory: the system
 * property {@value #HOME_PROPERTY}, else a folder in the user's home.
 */
public class PathFinder {
	public static final String HOME_PROPERTY = "discovery.home";

	public static String getHomeDir() {
		String home = System.getProperty(HOME_PROPERTY);
		return new File(home != null ? home : System.getProperty("user.home") + File.separator + ".discovery").getAbsolutePath();
	}

	public static String getArcGISHomeDir() {
		return getHomeDir();
	}

	private static String dir(String name, boolean create) {
		File dir = new File(getHomeDir(), name);
		if (create) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static String getEtcDir(boolean create) {
		return dir("etc", create);
	}

	public static String getDefaultLogHomeDir() {
		return dir("logs", false);
	}

	public static String getDefaultStatsDir() {
		return dir("statistics", false);
	}

	public static String getPidsDir(boolean create) {
		return dir("pids", create);
	}

	public static String getFrameworkDir() {
		return dir("framework", false);
	}

	/** @return the folder of the config store this machine creates when it has none */
	public static String getDefaultConfigStoreDir(boolean create) {
		return dir("config-store", create);
	}

	public static String getDefaultLocalRepositoryDir(boolean create) {
		return dir("local", create);
	}

	/** @return the folder of the libraries of the site's relational datastore types */
	public static String getRelationalTypesDir(boolean create) {
		return dir("relational-types", create);
	}

	/** @return the file listing the libraries of unregistered relational datastore types, one path a line */
	public static String getUnregisteredDriverFileName() {
		return getEtcDir(true) + File.separator + "unregistered-drivers";
	}

	/** @return the folder of the programs the server runs beside itself (Spark) and their data */
	public static String getRuntimeDir(boolean create) {
		return dir("runtime", create);
	}

	/** @return the folder of the XML schemas and WSDL templates that the services publish */
	public static String getXmlSchemaDir() {
		return dir("XmlSchema", false);
	}

	public static String getArcGISLibDir(boolean create) {
		return dir("lib", create);
	}

	public static String getArcGISServerLibDir(boolean create) {
		return dir("framework" + File.separator + "lib", create);
	}

	/** @return the program that stops a process and its children */
	public static String getPathToPkillExe() {
		return getFrameworkDir() + File.separator + "bin" + File.separator + "pkill";
	}

	public static String getWebServerHomeDir(boolean create) {
		return dir("webserver", create);
	}
}
