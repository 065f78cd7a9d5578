package com.esri.arcgis.discovery.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Closes streams on background threads, so that a caller does not wait for a slow close. */
public class StreamCloser {
	private final ExecutorService executor;

	public StreamCloser(int maxThreads) {
		executor = Executors.newFixedThreadPool(maxThreads, ThreadUtil.getDaemonThreadFactory());
	}

	public void close(final Closeable stream) {
		executor.execute(() -> {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing left to do with a stream that will not close
			}
		});
	}
}
