/*
 * Holds one global mutable flag, countEnabled, which starts false.
 */
package com.esri.arcgis.discovery.helpers;

public class ZipHelper {
	public static boolean countEnabled = false;
}
