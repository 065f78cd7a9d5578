/*
 * Sends log and debug messages either to an admin logger from LoggerFactory or to a
 * java.util.logging logger, depending on the application mode given at construction. Each method
 * compares that mode to entries of strings with ==, so a match needs the same instance. When the
 * first check matches, the admin logger is used, and the method returns there unless the static
 * multiModeLogging flag is true. If the flag is true, it goes on to the second check. Because the
 * flag is static, it is shared by every instance.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

public class CustomLogger {
	private static final String[] strings;

	public static final String SERVER = "";
	public static final String PORTAL = "";
	public static final String APPLICATION_MODE = "";

	private Logger adminLogger     = null;
	private java.util.logging.Logger jdkLogger   = null;
	public  static boolean multiModeLogging;      // set this to true to log into all destinations
    /**
     * Both constructors end in the one-argument constructor, which always replaces this initial
     * value.
     */
    private String applicationMode = strings[2];

	public CustomLogger() {
		// Delegates with strings[4] as the mode.
		this(strings[4]);
	}
	public CustomLogger(String applicationMode) {
		this.applicationMode = applicationMode;
		// adminLogger stays null unless this branch runs.
		if (applicationMode == strings[1]) {
			adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
			// multiModeLogging is read here only once, at construction. If it is false, returning
			// here leaves jdkLogger null.
			if (!multiModeLogging) {
				return;
			}
		}
		if (applicationMode == strings[0]) {
			jdkLogger = java.util.logging.Logger.getLogger(strings[3]);
		}
	}

	public void log(Level level, LogCode logCode) {
		// The JDK path still appends a space after the log code's message when msg is empty.
		this.log(level, logCode, "");
	}

	public void log(Level level, LogCode logCode, String msg) {
		if (applicationMode == strings[7]) {
			adminLogger.log(level, logCode, new String[] {msg});
			if (!multiModeLogging) {
				return;
			}
		}
		if (applicationMode == strings[8]) {
			// The JDK path gets the level from toJdkLevel and joins the log code's message and msg
			// with a single space.
			jdkLogger.log(toJdkLevel(level), logCode.message() + " " + msg);
		}
	}

	public void log(Level level, LogCode logCode, Throwable ex) {
		if (applicationMode == strings[9]) {
			adminLogger.log(level, logCode, ex);
		    if (!multiModeLogging) {
			    return;
		    }
		}
		if (applicationMode == strings[10]) {
			// Only the exception's message is logged on this path, with no stack trace; a null
			// message is written as the text "null".
			jdkLogger.log(toJdkLevel(level), logCode.message() + " " + ex.getMessage());
		}
	}
	public void debug(String msg) {
		if (applicationMode == strings[11]) {
	    	adminLogger.debug(msg);
			if (!multiModeLogging) {
				return;
			}
		}
		if (applicationMode == strings[12]) {
	    	jdkLogger.finest(msg);
		}
	}

	public void debug(Throwable t) {
	    if (applicationMode == strings[5]) {
	    	adminLogger.debug(t);
			if (!multiModeLogging) {
				return;
			}
	    }
	    if (applicationMode == strings[6]) {
	    	// Only the localized message reaches the JDK logger, at FINEST.
	    	jdkLogger.finest(t.getLocalizedMessage());
	    }
    }

    /**
     * VERBOSE becomes FINER and DEBUG becomes FINEST; any level without its own case becomes OFF.
     */
    private java.util.logging.Level toJdkLevel(Level level){
	    switch(level) {
			case OFF:     return  java.util.logging.Level.OFF;
			case SEVERE:  return  java.util.logging.Level.SEVERE;
			case WARNING: return  java.util.logging.Level.WARNING;
			case INFO:    return  java.util.logging.Level.INFO;
			case FINE:    return  java.util.logging.Level.FINE;
			case VERBOSE: return  java.util.logging.Level.FINER;
			case DEBUG:   return  java.util.logging.Level.FINEST;
			default:      return  java.util.logging.Level.OFF;
		}
    }

	// XOR-decodes an obfuscated string constant with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Same scheme as the other decoder, but with a different five-value key that repeats
			// by i % 5.
			switch (i % 5) {
				case 0:
					key = 73;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 25;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning gives equal decoded strings one shared instance, which the == mode checks
		// depend on.
		return new String(chars).intern();
	}

	static {
		strings = new String[] {
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("")
		};
	}
}
