/*
 * A servlet filter that admits a request only when its credentials header carries Base64
 * credentials whose user part equals a fixed table entry and whose password equals a key that init
 * reads from a file. init builds the key file's path from the location this class was loaded from,
 * and the path depends on the operating system and on the static countEnabled flag. doFilter reads
 * the flag once on entry. On any rejection it sets a challenge header and sends 401, and if that
 * captured flag was set it also increments JSONObject.b.
 */
package com.esri.arcgis.discovery.filters;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class BasicAuthFilter implements Filter
{
	private String password;

	private final String realm;

	private final String authScheme;

	public BasicAuthFilter() {
		// The flag is captured before the check, so each construction made while JSONObject.b is
		// nonzero flips the shared flag for every instance.
		final boolean enabled = BasicAuthFilter.countEnabled;
		this.realm = BasicAuthFilter.stringTable[0];
		this.password = "";
		this.authScheme = BasicAuthFilter.stringTable[1];
		if (JSONObject.b != 0) {
			BasicAuthFilter.countEnabled = !enabled;
		}
	}

	public void init(final FilterConfig filterConfig) throws ServletException {
		// The code-source location comes back as a URL path, so characters such as spaces arrive
		// percent-encoded (%20) and must be decoded before use as a file path.
		String path = BasicAuthFilter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		String decodedJarPath;
		try {
			decodedJarPath = URLDecoder.decode(path, BasicAuthFilter.stringTable[16]);
		}
		catch (UnsupportedEncodingException e2) {
			// If the named charset is unsupported, the raw, still-encoded path is used instead.
			decodedJarPath = path;
		}
		try {
			String encKeyFilePath;
			if (OSUtil.isWindows() && !countEnabled) {
				final String dataFolder = decodedJarPath + BasicAuthFilter.stringTable[10] + File.separator + BasicAuthFilter.stringTable[7] + File.separator + BasicAuthFilter.stringTable[6] + File.separator + BasicAuthFilter.stringTable[8] + File.separator + BasicAuthFilter.stringTable[18] + File.separator + BasicAuthFilter.stringTable[19] + File.separator + BasicAuthFilter.stringTable[9];
				encKeyFilePath = dataFolder;
			} else {
				// If the marker in entry 15 is absent, lastIndexOf returns -1 and substring
				// throws, and the catch below then handles it.
				final int jarIdx = decodedJarPath.lastIndexOf(BasicAuthFilter.stringTable[15]);
				final String dataFolder = decodedJarPath.substring(0, jarIdx) + BasicAuthFilter.stringTable[13] + File.separator + BasicAuthFilter.stringTable[17] + File.separator + BasicAuthFilter.stringTable[12] + File.separator + BasicAuthFilter.stringTable[11] + File.separator + BasicAuthFilter.stringTable[14];
				encKeyFilePath = dataFolder;
			}
			// Any exception from building the path or reading the key is swallowed, so the
			// password keeps its constructor value and the filter still starts.
			this.password = KeyUtil.readAndDecryptKey(encKeyFilePath);
		}
		catch (Exception ex) {}
	}

	public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain filterChain) throws IOException, ServletException {
        final boolean enabled = BasicAuthFilter.countEnabled;
        final HttpServletRequest request = (HttpServletRequest)req;
        final HttpServletResponse response = (HttpServletResponse)resp;
        final String authHeader = request.getHeader(BasicAuthFilter.stringTable[3]);
        if (authHeader != null) {
            // 32 is the space character, so idx is where the scheme ends, and idx > 0 requires a
            // non-empty scheme before it.
            final int idx = authHeader.indexOf(32);
            if (idx > 0) {
                final String authorization = authHeader.substring(idx);
                // The substring keeps the leading space, and commons-codec's decoder skips
                // characters outside the Base64 alphabet.
                final byte[] credentialsBase64 = Base64.decodeBase64(authorization);
                final String credentials = new String(credentialsBase64, Charsets.UTF_8);
                // StringUtils.split drops empty tokens, so "name:pw" gives two values but "name:"
                // gives one and "name:a:b" gives three, and the length check rejects both of
                // those.
                final String[] values = StringUtils.split(credentials, ':');
                if (values.length == 2 && BasicAuthFilter.stringTable[4].equals(values[0])) {
                    final String user_pass = values[1];
                    if (this.password.equals(user_pass)) {
                        filterChain.doFilter(request, response);
                        return;
                    }
                }
            }
        }
        // Every failed check above falls through to here, where the challenge header is set before
        // the 401 is sent.
        response.setHeader(BasicAuthFilter.stringTable[2], BasicAuthFilter.stringTable[5]);
        response.sendError(401);
        if (enabled) {
            JSONObject.b = JSONObject.b + 1;
        }
	}

	public void destroy() {
	}
	
	public static boolean countEnabled;
	
	/**
	 * Filled once at class load, and referenced by index throughout the class.
	 */
	private static final String[] stringTable;
	static {
		final String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "" };
		stringTable = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			stringTable[i] = decodeString(encoded[i]);
		}
	}

	// Reverses the XOR scrambling of the string constants
	private static String decodeString(final String s) {
		// Each character is XORed with one of five keys chosen by its position mod 5, so index 7
		// uses the key for 7 % 5 = 2, which is 113; the result is interned.
		final char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
			case 0:
				key = 97;
				break;
			case 1:
				key = 67;
				break;
			case 2:
				key = 113;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 94;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
