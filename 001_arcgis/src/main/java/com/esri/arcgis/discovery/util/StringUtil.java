package com.esri.arcgis.discovery.util;

import java.util.Locale;

public class StringUtil {
	public enum NormalizationType {
		LOWER, UPPER
	}

	public static final NormalizationType LOWER = NormalizationType.LOWER;
	public static final NormalizationType UPPER = NormalizationType.UPPER;

	/** @return the string in one case, independent of the default locale; null stays null */
	public static String normalize(String s, NormalizationType type) {
		if (s == null) {
			return null;
		}
		return type == NormalizationType.UPPER ? s.toUpperCase(Locale.ENGLISH) : s.toLowerCase(Locale.ENGLISH);
	}
}
