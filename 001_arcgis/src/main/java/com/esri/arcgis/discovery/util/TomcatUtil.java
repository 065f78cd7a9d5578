package com.esri.arcgis.discovery.util;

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
}
