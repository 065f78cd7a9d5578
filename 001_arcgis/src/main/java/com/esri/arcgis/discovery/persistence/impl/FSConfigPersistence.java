package com.esri.arcgis.discovery.persistence.impl;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Keeps a config store's documents as text files under the store's folder; paths are relative to it. */
public class FSConfigPersistence {
	private final File root;

	public FSConfigPersistence(String root) {
		this.root = new File(root);
	}

	/** @return the text of the document, or null when there is none */
	public String read(String path) throws IOException {
		File file = new File(root, path);
		return file.isFile() ? FileUtil.readFileAsString(file.getPath()) : null;
	}

	public void write(String path, String text) throws IOException {
		FileUtil.writeStringToFile(new File(root, path).getPath(), text, true);
	}

	/** @return true when this call made the (empty) document, false when it was there already */
	public boolean create(String path) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		return file.createNewFile();
	}

	public boolean delete(String path) {
		return FileUtil.deleteDir(new File(root, path).getPath());
	}

	/** @return the file that holds the document, for documents kept as bytes */
	public File getFile(String path) {
		return new File(root, path);
	}

	/** @return the names in the folder, sorted; none when it is absent */
	public String[] list(String dir) {
		String[] names = new File(root, dir).list();
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}
}
