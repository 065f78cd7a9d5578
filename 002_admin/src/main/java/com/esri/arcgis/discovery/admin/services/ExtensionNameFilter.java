/*
 * FilenameFilter that accepts a directory entry only when its name starts with affixes[1] and ends
 * with affixes[0]. Both strings are built once by the static XOR loop. The directory argument is
 * ignored, and the ExtensionManager passed in is stored but not read by accept.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionNameFilter implements FilenameFilter {
  final ExtensionManager extensionManager;
  private static final String[] affixes;
  
  // Decodes the obfuscated string constants
  static {
    String[] encoded = { "", "" };
    String[] s = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        // Each character is XORed with one of five keys chosen by its position modulo 5.
        switch (j % 5) {
        case 0:
          chars[j] ^= 0x5b;
          break;
        case 1:
          chars[j] ^= 0x27;
          break;
        case 2:
          chars[j] ^= 1;
          break;
        case 3:
          chars[j] ^= 5;
          break;
        default:
          chars[j] ^= 0x1e;
          break;
        }
      }
      s[n] = new String(chars).intern();
    }
    affixes = s;
  }
	
	
	ExtensionNameFilter(ExtensionManager em) {
		extensionManager = em;
	}
	
	@Override
	public boolean accept(File file, String name) {
		// Both conditions are required; a name that matches only the prefix or only the suffix is
		// rejected.
		if (name.startsWith(affixes[1]) && name.endsWith(affixes[0]))
			return true;
		else
			return false;
	}
}
