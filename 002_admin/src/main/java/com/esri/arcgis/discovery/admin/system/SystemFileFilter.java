/*
 * Filters directory listings for SystemManager. It passes every entry that is not a regular file,
 * and every regular file except one exact marker name and any name ending in a second marker
 * suffix, so those marker files are left out.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class SystemFileFilter implements FileFilter
{
	final SystemManager owner;

	SystemFileFilter(SystemManager owner)
	{
		this.owner = owner;
	}
	@Override
	public boolean accept(File pathname)
	{
		// Directories pass regardless of name. The name checks apply only when isFile is true, and
		// both compare case-sensitively.
		return (!pathname.isFile()) || ((!(pathname.getName().equals(markerNames[0]))) && 
							(!(pathname.getName().endsWith(markerNames[1]))));
	}
	private static final String[] markerNames;

	static
	{
		String[] strings = new String[2];
		strings[0] = decode("");
		strings[1] = decode("");
		markerNames = strings;
	}

	// each character is XOR-ed with a repeating five-value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5)
			{
			case 0: key = 30; break;
			case 1: key = 12; break;
			case 2: key = 32; break;
			case 3: key = 51; break;
			default: key = 117; break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}
}
