package com.esri.arcgis.portal.util;

import java.io.InputStream;
import java.io.OutputStream;

/** A thread that copies a process's output to a stream until it ends. */
public class Pipe extends Thread {
	private final InputStream in;
	private final OutputStream out;

	public Pipe(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		try {
			for (int n; (n = in.read(buffer)) != -1;) {
				if (out != null) {
					out.write(buffer, 0, n);
					out.flush();
				}
			}
		} catch (Exception e) {
			// the process went away
		}
	}
}
