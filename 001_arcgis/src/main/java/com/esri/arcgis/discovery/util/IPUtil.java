package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;

public class IPUtil {
	/** @return the fully qualified name of this machine */
	public static String getFQLocalHost() throws Exception {
		return InetAddress.getLocalHost().getCanonicalHostName();
	}

	/** @return true when the host name is one of this machine's addresses */
	public static boolean isLocalHost(String host) throws Exception {
		InetAddress address = InetAddress.getByName(host);
		return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
	}

	/** @return true when nothing listens on the port */
	public static boolean isPortAvailable(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			socket.setReuseAddress(true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
