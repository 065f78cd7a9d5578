package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** This machine's keystore and the SSL settings of its web server. */
public class SSLManager {
	public static final String KEYSTORE_FILE_PATH = CertificateManager.LOCAL_CERT_DIR_PATH + File.separator + "keystore";

	/** Checks that the machine's keystore, when it has one, opens with its password. */
	public static void validateKeyStore(ServerMachine machine) throws Exception {
		if (new File(KEYSTORE_FILE_PATH).exists()) {
			try (InputStream in = new FileInputStream(KEYSTORE_FILE_PATH)) {
				KeyStore.getInstance(KeyStore.getDefaultType()).load(in,
						KeyUtil.readAndDecryptKey(CertificateManager.KEYSTORE_PASS_FILE_PATH).toCharArray());
			}
		}
	}

	/**
	 * Sets the web server's SSL connector (conf/server.xml) as the security configuration says: SSL on or off, the
	 * certificate alias, the protocols and the cipher suites.
	 */
	public static void enableSSLLocal(boolean sslEnabled, String certAlias, ServerMachine machine, boolean restart,
			boolean httpEnabled, boolean hstsEnabled, String protocols, String cipherSuites) throws Exception {
		String serverXml = PathFinder.getWebServerHomeDir(false) + File.separator + "conf" + File.separator + "server.xml";
		Document doc = XMLUtil.openXMLDocument(serverXml);
		if (doc == null) {
			throw new AdminException(serverXml);
		}
		NodeList connectors = doc.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			if (connector.hasAttribute("SSLEnabled")) {
				connector.setAttribute("SSLEnabled", String.valueOf(sslEnabled));
				if (certAlias != null) {
					connector.setAttribute("keyAlias", certAlias);
				}
				connector.setAttribute("sslEnabledProtocols", protocols);
				connector.setAttribute("ciphers", cipherSuites);
			}
		}
		FileUtil.writeStringToFile(serverXml, XMLUtil.xmlDocumentToString(doc), true);
	}
}
