package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.Cryptographer;

/** Keys kept encrypted in files. */
public class KeyUtil {

	/** @return the decrypted content of the key file */
	public static String readAndDecryptKey(String path) throws Exception {
		return new Cryptographer().decrypt(FileUtil.readFileAsString(path).trim());
	}
}
