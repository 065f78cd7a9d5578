package com.esri.arcgis.discovery.lock.filesystem;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

/** A file lock held through the stream it was taken on, counted per holder in this JVM. */
public class FSLock {
	public static int opaqueFlag = 0;

	private final Closeable stream;
	private final FileLock fileLock;
	private final String path;
	private final boolean exclusive;
	private int refCount = 1;
	private final List<Closeable> holderStreams = new ArrayList<>();

	public FSLock(Closeable stream, FileLock fileLock, String path, boolean exclusive) {
		this.stream = stream;
		this.fileLock = fileLock;
		this.path = path;
		this.exclusive = exclusive;
	}

	public synchronized void addRef() {
		refCount++;
	}

	/** Adds a holder that opened its own stream on the file: closing that stream sooner would drop the lock. */
	public synchronized void addRef(Closeable holderStream) {
		addRef();
		holderStreams.add(holderStream);
	}

	/** Drops one holder; the last one releases the lock. @return the holders left */
	public synchronized int release() {
		if (--refCount == 0) {
			try {
				fileLock.release();
				stream.close();
				for (Closeable holderStream : holderStreams) {
					holderStream.close();
				}
			} catch (IOException e) {
				// the channel is closed with the stream either way
			}
		}
		return refCount;
	}

	public String getPath() {
		return path;
	}

	public boolean isExclusive() {
		return exclusive;
	}
}
