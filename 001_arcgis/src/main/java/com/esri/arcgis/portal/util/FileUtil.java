package com.esri.arcgis.portal.util;

import java.io.File;

public class FileUtil {
	/** Deletes the files that are there. */
	public static void deleteFiles(String[] paths) {
		for (String path : paths) {
			new File(path).delete();
		}
	}
}
