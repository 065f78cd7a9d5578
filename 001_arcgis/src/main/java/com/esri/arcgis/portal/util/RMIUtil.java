/*
 * Tells whether an RMI registry answers on a port. A port that IPUtil reports free means no
 * registry; otherwise Naming.list on the prefix plus the port must succeed. The prefix is built at
 * class load by XOR with a repeating five-value key.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.IPUtil;

import java.rmi.Naming;

public class RMIUtil {
	private static final String registryPrefix;
	
	// Decodes the encoded registry URL prefix once when the class is loaded.
	static {
		char[] chars = "".toCharArray();
		
		for (int i = 0; i < chars.length; i++) {
			
			int key;
			
			switch (i % 5) {
			case 0:
				key = 15;
				break;
			case 1:
				key = 50;
				break;
			case 2:
				key = 80;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 104;
				break;
			}
			
			chars[i] = (char) (chars[i] ^ key);
		}
		
		registryPrefix = new String(chars).intern();
	}
	
	/**
	 * Synchronized, so checks run one at a time; any exception from the lookup counts as not
	 * running.
	 */
	public synchronized static boolean isRMIRegistryRunning(int port) {
	
		try {
		
		 if (IPUtil.isPortAvailable(port)) 
				 return false;
		
		Naming.list(registryPrefix + port + "");
		return true;
		
		} catch (Exception e) {
			
			return false;
		}
	}
}
