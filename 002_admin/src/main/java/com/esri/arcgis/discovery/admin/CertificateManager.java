package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;

/** This machine's certificates and keystore, under the etc folder. */
public class CertificateManager {
	public static final String LOCAL_CERT_DIR_PATH = PathFinder.getEtcDir(false) + File.separator + "certificates";
	public static final String KEYSTORE_PASS_FILE_PATH = LOCAL_CERT_DIR_PATH + File.separator + "keystore.pass";

	/** @return the keystore password as its file keeps it (encrypted), or null when the machine has none */
	public static String getKeystorePassword() throws AdminException {
		try {
			return new File(KEYSTORE_PASS_FILE_PATH).exists() ? FileUtil.readFileAsString(KEYSTORE_PASS_FILE_PATH).trim() : null;
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}
}
