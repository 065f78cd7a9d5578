/*
 * Converts file paths between Unix form and a Windows-style form for running under Wine, using the
 * OS checks it inherits from OSUtil. A static block sets the shared drive-letter prefix once, when
 * the class loads, and only on non-Windows hosts. The Unix-to-Wine and Wine-to-Unix conversions
 * both read that prefix.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * @exclude
 */
public class AGSOSUtil extends OSUtil
{

	public static final String winPathSep = "\\";
	public static final String unixPathSep = "/";

	/**
	 * Stays null on Windows, or when the ArcGIS home-directory lookup throws.
	 */
	public static String wineDriveLtr = null;
	static
	{
		if (!isWindows())
		{
			try
			{
				String arcGISHome = PathFinder.getArcGISHomeDir();
				if (arcGISHome.startsWith("")) //NOI18N
				{
					wineDriveLtr = ""; //NOI18N
				}
				else
				{
					wineDriveLtr = ""; //NOI18N
				}				
			}
			catch (Exception x)
			{
				// leave the drive letter unset
			}
		}
	}

	public static String unixToWinePath(String unixPath)
	{
		return wineDriveLtr + unixPath.replace(unixPathSep, winPathSep);
	}

	public static String winToWinePath(String winPath)
	{
		return null;
	}

	public static String wineToUnixPath(String winPath)
	{
		// Reverses unixToWinePath: backslashes become slashes first, then each occurrence of the
		// drive-letter text is removed.
		return winPath.replace(winPathSep, unixPathSep).replace(wineDriveLtr, "");
	}

	public static String toNativePath(String fullPath)
	{
		// Under Wine a path is given back in Unix form; on other hosts it is returned unchanged.
		if (isWine())
		{
			return wineToUnixPath(fullPath);
		}
		else
		{
			return fullPath;
		}
	}

}
