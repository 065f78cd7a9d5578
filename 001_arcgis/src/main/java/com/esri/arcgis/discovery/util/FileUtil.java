package com.esri.arcgis.discovery.util;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
	public static boolean canWrite(String path) {
		return Files.isWritable(new File(path).toPath());
	}

	/** @return the files of the directory whose names start with the label */
	public static List<File> findFiles(File dir, String label) {
		List<File> found = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(label)) {
					found.add(file);
				}
			}
		}
		return found;
	}

	public static String readFileAsString(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}

	/** Writes the text to the file, replacing it only when overwrite is set. */
	public static void writeStringToFile(String path, String text, boolean overwrite) throws IOException {
		File file = new File(path);
		if (!overwrite && file.exists()) {
			throw new IOException(path);
		}
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}

	/** Copies the file into the destination directory, under its own name. */
	public static void copyFile(String src, String destDir, boolean overwrite) throws IOException {
		File dest = new File(destDir, new File(src).getName());
		if (!overwrite && dest.exists()) {
			throw new IOException(dest.getPath());
		}
		FileUtils.copyFile(new File(src), dest);
	}

	public static void copyDir(String src, String dest, boolean overwrite) throws IOException {
		if (!overwrite && new File(dest).exists()) {
			throw new IOException(dest);
		}
		FileUtils.copyDirectory(new File(src), new File(dest));
	}

	public static void writeStreamToFileNIO(InputStream in, String path) throws IOException {
		Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void createDirIfNotExist(String dir) {
		new File(dir).mkdirs();
	}

	/** @return true when the directory is gone */
	public static boolean deleteDir(String dir) {
		FileUtils.deleteQuietly(new File(dir));
		return !new File(dir).exists();
	}

	public static boolean deleteDirWithRetries(String dir, int retries, long sleepMillis) {
		for (int i = 0; i < retries && !deleteDir(dir); i++) {
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return !new File(dir).exists();
	}

	public static boolean isSameDirectory(String dir1, String dir2) throws IOException {
		return new File(dir1).getCanonicalFile().equals(new File(dir2).getCanonicalFile());
	}

	/** @return a new directory in the system's temporary directory, its name starting with the prefix */
	public static File createTempDirectory(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
	}

	/** @return the resource beside the class */
	public static InputStream getFileResourceAsStream(Class<?> owner, String name) throws FileNotFoundException {
		InputStream in = owner.getResourceAsStream(name);
		if (in == null) {
			throw new FileNotFoundException(name);
		}
		return in;
	}

	/** Deletes the files that are there. */
	public static void deleteFiles(String[] paths) {
		for (String path : paths) {
			new File(path).delete();
		}
	}
}
