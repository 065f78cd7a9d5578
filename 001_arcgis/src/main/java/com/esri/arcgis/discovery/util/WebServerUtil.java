package com.esri.arcgis.discovery.util;

import java.io.File;

/** Starts the web server installed beside the server (its start script under bin/). */
public class WebServerUtil {
	public static void startServer(String webServerHomeDir) throws Exception {
		File script = new File(webServerHomeDir, "bin" + File.separator + (OSUtil.isWindows() ? "startup.bat" : "startup.sh"));
		new ProcessBuilder(script.getPath()).directory(new File(webServerHomeDir)).inheritIO().start();
	}
}
