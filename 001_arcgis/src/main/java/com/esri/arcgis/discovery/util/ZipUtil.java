/*
 * Writes named byte arrays into a zip archive and extracts an archive into a directory, streaming
 * one entry at a time through java.util.zip.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	/** Extracts the archive into the directory. */
	public static void unzip(String zipPath, String destDir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are made here because an archive need not list a file's
					// directories before the file, or at all.
					target.getParentFile().mkdirs();
					// getNextEntry left the stream at this entry's data; with no copy options this
					// throws FileAlreadyExistsException when the file exists.
					Files.copy(in, target.toPath());
				}
			}
		}
	}

	/** Writes an archive of the named entries, each with its data. */
	public static void zip(String zipPath, String[] entryNames, byte[][] entryData) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
			// entryData is read with the same index, so it needs at least as many elements as
			// entryNames.
			for (int i = 0; i < entryNames.length; i++) {
				out.putNextEntry(new ZipEntry(entryNames[i]));
				out.write(entryData[i]);
				out.closeEntry();
			}
		}
	}
}
