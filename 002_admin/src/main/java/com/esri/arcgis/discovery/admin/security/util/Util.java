package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.util.Map;

/** Helpers of the identity stores. */
public class Util {
	/** Encrypts the value of the key in place, when the properties hold one. */
	public static void encryptKey(Map<String, String> props, String key, Cryptographer cryptographer) throws AGSSecurityException {
		String value = props.get(key);
		if (value != null) {
			try {
				props.put(key, cryptographer.encrypt(value));
			} catch (Exception e) {
				throw new AGSSecurityException(e);
			}
		}
	}

	/** Decrypts the value of the key in place, when the properties hold one. */
	public static void decryptKey(Map<String, String> props, String key, Cryptographer cryptographer) throws AGSSecurityException {
		String value = props.get(key);
		if (value != null) {
			try {
				props.put(key, cryptographer.decrypt(value));
			} catch (Exception e) {
				throw new AGSSecurityException(e);
			}
		}
	}
}
