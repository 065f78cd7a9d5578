package com.esri.arcgis.discovery.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The WSDL documents that the services publish, made from the templates that ship with this package. */
public class WSDLUtil {
	/** The service catalog's template; its service address is written as {@value #URL_MARKER}. */
	public static final String CATALOG_WSDL = "Catalog.wsdl";
	public static final String URL_MARKER = "#URL#";

	/** @return the service catalog's WSDL with the given URL as its address (the template is read from this package, not schemaDir) */
	public static String getWSDLForServiceCatalog(String url, String schemaDir) throws Exception {
		try (InputStream in = FileUtil.getFileResourceAsStream(WSDLUtil.class, CATALOG_WSDL)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(URL_MARKER, url);
		}
	}
}
