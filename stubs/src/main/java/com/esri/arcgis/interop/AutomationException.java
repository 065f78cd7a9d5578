// Stand-in for the engine's COM interop error: a failed engine call, with its COM error code.
package com.esri.arcgis.interop;

import java.io.IOException;

public class AutomationException extends IOException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public AutomationException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
