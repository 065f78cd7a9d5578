package com.esri.arcgis.discovery.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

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

	public static String encodeBase64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** @return the non-empty pieces of the string between any of the delimiter characters */
	public static List<String> tokenize(String s, String delimiters) {
		List<String> tokens = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
		while (tokenizer.hasMoreTokens()) {
			tokens.add(tokenizer.nextToken());
		}
		return tokens;
	}
}
