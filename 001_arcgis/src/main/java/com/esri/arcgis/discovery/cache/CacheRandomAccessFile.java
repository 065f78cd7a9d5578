package com.esri.arcgis.discovery.cache;

import java.io.IOException;

/** A cache file or object read whole or by byte range. */
public interface CacheRandomAccessFile {

	byte[] read() throws IOException;

	/** @return the bytes from start (inclusive) to end (exclusive) */
	byte[] read(long start, long end) throws IOException;

	void close() throws IOException;

	long lastModified() throws IOException;
}
