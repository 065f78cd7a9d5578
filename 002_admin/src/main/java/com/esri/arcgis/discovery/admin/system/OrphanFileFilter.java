/*
 * A FileFilter used for its side effect. As a directory is listed, it deletes each file whose name
 * ends with one suffix when the companion file is missing from the same directory. The companion's
 * name is the file's name cut at a second marker.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class OrphanFileFilter implements FileFilter
{
	final ServerDirectoryCleaner owner;

	OrphanFileFilter(ServerDirectoryCleaner owner)
	{
		this.owner = owner;
	}
	@Override
	public boolean accept(File file)
	{
		String scopedName = file.getName();
		// The companion name is the part of the file name before the first occurrence of
		// patterns[1]. If that marker does not occur, indexOf gives -1 and substring throws.
		if ((scopedName.endsWith(patterns[0])) && 
		(!new File(file.getParentFile().getAbsolutePath() + File.separator + 
				scopedName.substring(0, scopedName.indexOf(
						patterns[1]))).exists())) {
			// The result of delete is ignored, so a file that cannot be removed is left in place
			// without notice.
			file.delete();
		}
		// Every file is rejected, so listFiles with this filter returns an empty array and callers
		// get only the deletions.
		return false;
	}
	private static final String[] patterns;

	static
	{
		String[] strings = new String[2];
		strings[0] = decode("");
		strings[1] = decode("");
		patterns = strings;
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
			case 0: key = 100; break;
			case 1: key = 106; break;
			case 2: key = 102; break;
			case 3: key = 56; break;
			default: key = 38; break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}
}
