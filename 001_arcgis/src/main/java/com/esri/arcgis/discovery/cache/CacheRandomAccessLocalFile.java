/*
 * Reads a local cache file whole or by byte range, checking at construction that the path names a
 * regular file.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** A cache file on the local file system. */
class CacheRandomAccessLocalFile implements CacheRandomAccessFile {
	private final File file;

	CacheRandomAccessLocalFile(String path) {
		file = new File(path);
		// Fails here rather than on the first read; a directory fails too.
		if (!file.isFile()) {
			throw new UncheckedIOException(new FileNotFoundException(path));
		}
	}

	public byte[] read() throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public byte[] read(long start, long end) throws IOException {
		// Each ranged read opens and closes its own handle, so close() has nothing to release.
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			// Start 0 and end 100 read 100 bytes; readFully throws EOFException if the file ends
			// before end.
			byte[] bytes = new byte[(int) (end - start)];
			in.seek(start);
			in.readFully(bytes);
			return bytes;
		}
	}

	public void close() {
	}

	public long lastModified() {
		return file.lastModified();
	}
}
