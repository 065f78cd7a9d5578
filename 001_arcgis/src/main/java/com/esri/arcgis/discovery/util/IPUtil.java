package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

	/** @return the addresses of this machine's network interfaces */
	public static List<String> getAllIPsForLocalHost() throws Exception {
		List<String> ips = new ArrayList<String>();
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nic.getInetAddresses())) {
				ips.add(address.getHostAddress());
			}
		}
		return ips;
	}

	/** @return the names of this machine: its short and fully qualified names and those of its addresses */
	public static List<String> getAllNamesForLocalHost() throws Exception {
		List<String> names = new ArrayList<String>();
		InetAddress local = InetAddress.getLocalHost();
		names.add(local.getHostName());
		names.add(local.getCanonicalHostName());
		for (String ip : getAllIPsForLocalHost()) {
			String name = InetAddress.getByName(ip).getCanonicalHostName();
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	/** @return true when the name is a name of this machine */
	public static boolean isValidNameForLocalHost(String name) {
		try {
			return isLocalHost(name);
		} catch (Exception e) {
			return false;
		}
	}
}
