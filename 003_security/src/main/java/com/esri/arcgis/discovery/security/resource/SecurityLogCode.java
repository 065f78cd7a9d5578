/*
 * Declares one public, mutable static int field and nothing else.
 */
package com.esri.arcgis.discovery.security.resource;

public class SecurityLogCode {
	public static int d;
}
