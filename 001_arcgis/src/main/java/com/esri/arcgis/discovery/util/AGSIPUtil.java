package com.esri.arcgis.discovery.util;

import java.net.InetAddress;

/** The names of this machine and of the site's hosts. */
public class AGSIPUtil {
	/** @return the fully qualified name of this machine */
	public static String getFQLocalHost() {
		try {
			return IPUtil.getFQLocalHost();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** @return true when both names are the same host: equal ignoring case, or the same address */
	public static boolean isHostIdentical(String host1, String host2) {
		if (host1 == null || host2 == null) {
			return false;
		}
		if (host1.equalsIgnoreCase(host2)) {
			return true;
		}
		try {
			return InetAddress.getByName(host1).equals(InetAddress.getByName(host2));
		} catch (Exception e) {
			return false;
		}
	}

	/** @return true when the host name resolves */
	public static boolean isValidHost(String host) {
		try {
			InetAddress.getByName(host);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
