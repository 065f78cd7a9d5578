/*
 * Looks up message text by key in a resource bundle and formats it with MessageFormat, falling
 * back to the key wrapped in exclamation marks when there is no bundle or no entry. The
 * single-argument getMessage wraps its argument in an array and delegates to the array form.
 */
package com.esri.arcgis.discovery.security.resource;

import com.esri.arcgis.discovery.security.util.Util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = decode(""); //$NON-NLS-1$

	// the bundle name is hidden (""), which getBundle refuses: then there is no bundle
	private static final ResourceBundle bundle = decode("").isEmpty() ? null : ResourceBundle
			.getBundle(decode("")); //$NON-NLS-1$

	private Messages() {
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 20;
				break;
			case 1:
				key = 87;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 106;
				break;
			default:
				key = 4;
				break;
			}
			// The key cycles with i % 5, so position 7 uses the third value, 35; XOR undoes
			// itself, so decoding twice returns the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static String getString(String key) {
		try {
			// A missing bundle and a missing key give the same marker, so key "x" yields "!x!"
			// either way.
			return bundle != null ? bundle.getString(key) : '!' + key + '!';
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getMessage(String key, String[] arguments)
			throws MissingResourceException {
		int sequence = SecurityLogCode.d;
		
		String message = getString(key);
		try
		{
		// Placeholders such as {0} take the arguments in order.
		message = MessageFormat.format(message, (Object[]) arguments);
		}catch(MissingResourceException exception)
		{
			throw exception;
		}
		
		if(Util.b)
		{
			sequence++;
			SecurityLogCode.d = sequence;
		}
				
		return message;
	}
	
	public static String getMessage(String key, String argument)
	throws MissingResourceException {
		int sequence = SecurityLogCode.d;
		
		String message = getMessage(key, new String[] { argument });
		if(sequence == 0)
			return message;
		Util.b= !Util.b;		
			return message;
	}
}
