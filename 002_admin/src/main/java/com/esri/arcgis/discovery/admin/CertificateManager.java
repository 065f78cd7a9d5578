package com.esri.arcgis.discovery.admin;

import java.security.cert.CertificateFactory;
import java.security.KeyStore;
import java.io.OutputStream;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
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

	/** Keeps the keystore password in its file, encrypted: a password that is not encrypted yet is encrypted first. */
	public static void putKeystorePassword(String password) throws AdminException {
		try {
			Cryptographer cryptographer = new Cryptographer();
			try {
				cryptographer.decrypt(password);
			} catch (Exception plainText) {
				password = cryptographer.encrypt(password);
			}
			FileUtil.writeStringToFile(KEYSTORE_PASS_FILE_PATH, password, true);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/** Adds the certificates of this machine's certificate folder (.crt, .cer) to the JRE's trusted certificates. */
	public static void importCertificateToJREKeyStore() throws Exception {
		File[] certificates = new File(LOCAL_CERT_DIR_PATH).listFiles((dir, name) -> name.endsWith(".crt") || name.endsWith(".cer"));
		if (certificates == null || certificates.length == 0) {
			return;
		}
		File cacerts = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
		char[] password = JRE_TRUST_STORE_PASSWORD.toCharArray();
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(cacerts)) {
			trusted.load(in, password);
		}
		for (File certificate : certificates) {
			try (InputStream in = new FileInputStream(certificate)) {
				trusted.setCertificateEntry(certificate.getName(), CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
		}
		try (OutputStream out = new FileOutputStream(cacerts)) {
			trusted.store(out, password);
		}
	}

	/** @return the HTTPS protocols of the security configuration (the store's when none is given), else the default ones */
	public static String getHttpsProtocolsFromConfigStoreOrDefault(SecurityConfig config) throws Exception {
		String protocols = (config != null ? config : SiteManager.getInstance().getConfigStore().getSecurityConfig()).getHttpsProtocols();
		return protocols != null ? protocols : AdminProperties.get(AdminProperties.DEFAULT_HTTPS_PROTOCOLS);
	}

	/** @return the cipher suites of the security configuration (the store's when none is given), else the default ones */
	public static String getCipherSuitesFromConfigStoreOrDefault(SecurityConfig config) throws Exception {
		String suites = (config != null ? config : SiteManager.getInstance().getConfigStore().getSecurityConfig()).getCipherSuites();
		return suites != null ? suites : AdminProperties.get(AdminProperties.DEFAULT_CIPHER_SUITES);
	}

	/** The password the JDK's own trust store ships with. */
	private static final String JRE_TRUST_STORE_PASSWORD = "changeit";
}
