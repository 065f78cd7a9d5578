package com.esri.arcgis.discovery.util;

import java.io.File;

public class PathUtil {
	/** @return the path with its separators turned into this platform's */
	public static String toNativePath(String path) {
		return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
	}
}
