package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.Cryptographer;

/** Keys kept encrypted in files. */
public class KeyUtil {

	/** @return the decrypted content of the key file */
	public static String readAndDecryptKey(String path) throws Exception {
		return new Cryptographer().decrypt(FileUtil.readFileAsString(path).trim());
	}

	/** @return the key encrypted, when encrypt is set, else the key as it is */
	public static String encryptKey(String key, boolean encrypt) {
		try {
			return encrypt ? new Cryptographer().encrypt(key) : key;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decryptKey(String encryptedKey) throws Exception {
		return new Cryptographer().decrypt(encryptedKey);
	}

	/** @return true when the key file holds an encrypted key */
	public static boolean isEncrypted(String path) {
		try {
			readAndDecryptKey(path);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
