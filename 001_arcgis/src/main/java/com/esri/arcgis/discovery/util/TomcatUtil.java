package com.esri.arcgis.discovery.util;

import org.w3c.dom.NamedNodeMap;
import java.util.Map;
import java.util.HashMap;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads the web server's settings (conf/server.xml under its home). */
public class TomcatUtil {
	/** @return the port of the web server's SSL connector, or -1 when it has none */
	public static int isSSLEnabled(String webServerHomeDir) throws Exception {
		File serverXml = new File(webServerHomeDir, "conf" + File.separator + "server.xml");
		if (!serverXml.isFile()) {
			return -1;
		}
		NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
				.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element connector = (Element) connectors.item(i);
			if (Boolean.parseBoolean(connector.getAttribute("SSLEnabled"))) {
				return Integer.parseInt(connector.getAttribute("port"));
			}
		}
		return -1;
	}

	/** @return the URL with the https scheme */
	public static String convertToHttpsURL(String url) {
		return url.replaceFirst("^http:", "https:");
	}

	/** @return the port of the web server's HTTPS (SSL) connector, or -1 when it has none */
	public static int getHttpsPortNumber(String webServerHomeDir) throws Exception {
		return isSSLEnabled(webServerHomeDir);
	}

	/** @return the attributes of the web server's SSL connector, empty when it has none */
	public static Map<String, String> getSSLConfig(String webServerHomeDir) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		File serverXml = new File(webServerHomeDir, "conf" + File.separator + "server.xml");
		if (serverXml.isFile()) {
			NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
					.getElementsByTagName("Connector");
			for (int i = 0; i < connectors.getLength(); i++) {
				Element connector = (Element) connectors.item(i);
				if (Boolean.parseBoolean(connector.getAttribute("SSLEnabled"))) {
					NamedNodeMap attributes = connector.getAttributes();
					for (int j = 0; j < attributes.getLength(); j++) {
						config.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
					}
				}
			}
		}
		return config;
	}
}
