package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** The RMI settings of this machine, kept in a properties file in the etc directory. */
public class RMIUtil {
	public static final String RMI_PROPERTIES_FILE = "rmi.properties";
	public static final String SECURITY_POLICY_FILE = "servicehost.policy";

	public static Properties readRMIProperties(String etcDir) throws Exception {
		Properties props = new Properties();
		File file = new File(etcDir, RMI_PROPERTIES_FILE);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	public static void writePortToRMIProperties(String key, int port, String etcDir) throws Exception {
		Properties props = readRMIProperties(etcDir);
		props.setProperty(key, String.valueOf(port));
		new File(etcDir).mkdirs();
		try (OutputStream out = new FileOutputStream(new File(etcDir, RMI_PROPERTIES_FILE))) {
			props.store(out, null);
		}
	}

	/** @return the URL of the service host's security policy file in the etc directory */
	public static String getArcSOCSecurityPolicyFileURL(String homeDir, String etcDir) {
		return new File(etcDir, SECURITY_POLICY_FILE).toURI().toString();
	}
}
