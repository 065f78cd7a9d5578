package com.esri.arcgis.discovery.util;

/** The WSDL documents that the services publish, made from the templates in the XML schema folder. */
public class WSDLUtil {
	/** The service catalog's template; its service address is written as {@value #URL_MARKER}. */
	public static final String CATALOG_WSDL = "Catalog.wsdl";
	public static final String URL_MARKER = "#URL#";

	/** @return the service catalog's WSDL with the given URL as its address (schemaDir ends with a separator) */
	public static String getWSDLForServiceCatalog(String url, String schemaDir) throws Exception {
		return FileUtil.readFileAsString(schemaDir + CATALOG_WSDL).replace(URL_MARKER, url);
	}
}
