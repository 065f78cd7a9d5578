package com.esri.arcgis.discovery.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.ConnectException;
import java.util.concurrent.ExecutionException;

/**
 * Utility methods to deal with Exception operation
 */
public class ExceptionUtil {
	private static final String causeMarker = decode(""); //$NON-NLS-1$

	/**
	 * Removes the XOR mask from a stored string.
	 *
	 * @param masked the masked string
	 * @return the plain string
	 */
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 21;
					break;
				case 1:
					mask = 77;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 42;
					break;
				default:
					mask = 102;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Gets the exception string.
	 *
	 * @param t the t
	 * @return the exception string
	 */
	public static String getExceptionString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Strip out everything up to the last cause marker from the Exception's
	 * localized message.  If the marker is not present, the actual
	 * localizedMessage is returned.
	 *
	 * @param t the exception
	 * @return the stripped exception
	 */
	public static String stripExceptionString(Throwable t)
	{
		return stripExceptionString(t.getLocalizedMessage());
	}

	/**
	 * Strip the exception string.
	 *
	 * @param input the input string of the exception
	 * @return the text after the last cause marker, or the input if
	 * there is no marker
	 */
	public static String stripExceptionString(String input)
	{
		//If the input is null return null.
		if(input == null)
			return null;

		String strippedField = null;

		//Grab the text following the last cause marker
		int fieldNameIndex = input.lastIndexOf(causeMarker);
		if(fieldNameIndex != -1)
		{
			strippedField = input.substring(fieldNameIndex + 5).trim();
		}

		//If the strippedField is null, return the
		//input (which is the localizedMessage)
		return strippedField != null ? strippedField : input;
	}

	/*
	 * Check to see if an exception is an InterruptedException somewhere in the
	 * exception's causal chain
	 */
	/**
	 * Checks if is a interrupted exception nested inside the exception or one
	 * of its causes
	 *
	 * @param e the exception
	 * @return true, if successful
	 */
	public static boolean isInterruptedException(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof InterruptedException) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Get a contained InterruptedException from e after checking e and its
	 * causes
	 */
	/**
	 * Gets the interrupted exception nested inside the exception, or null if
	 * there is none
	 *
	 * @param e the exception
	 * @return the interrupted exception or null
	 */
	public static InterruptedException getInterruptedException(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof InterruptedException) {
				return (InterruptedException) t;
			}
		}
		return null;
	}

	/**
	 * Get the actual cause of the exception. In case of the exception being an instance of ExecutionException[from future] return its cause.
	 * @param exception the exception
	 * @return the cause of an ExecutionException, otherwise the exception itself
	 */
	public static Throwable getActualCause(Exception exception){
		Throwable t = exception;
		if(exception instanceof ExecutionException)
			t = exception.getCause();
		return t;
	}
	
	/**
	 * Checks if is connect exception nested inside the exception or one of its
	 * causes
	 *
	 * @param e the exception
	 * @return true, if successful
	 */
	public static boolean isConnectException(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ConnectException) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the connect exception nested inside the exception, or null if there
	 * is none
	 *
	 * @param e the exception
	 * @return the connect exception or null
	 */
	public static ConnectException getConnectException(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ConnectException) {
				return (ConnectException) t;
			}
		}
		return null;
	}

	/**
	 * Contains.
	 *
	 * @param e the exception
	 * @param c the containing exception class
	 * @return true, if successful
	 */
	public static boolean contains(Throwable e, Class<?> c) {

		for (Throwable t = e; t != null; t = t.getCause()) {
			if (c.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Get a contained Exception of the Class c
	 */
	/**
	 * Gets the contained exception.
	 *
	 * @param e the exception
	 * @param c the containing exception class
	 * @return the contained exception or null
	 */
	public static Throwable getContained(Throwable e, Class<?> c) {

		for (Throwable t = e; t != null; t = t.getCause()) {
			if (c.isInstance(t)) {
				return t;
			}
		}
		return null;
	}

	/*
	 * Check to see if an exception contains a certain substring in any one of the nested messages
	 */
	/**
	 * Contains message.
	 *
	 * @param e         the exception
	 * @param subString the contained error message
	 * @return true, if successful
	 */
	public static boolean containsMessage(Throwable e, String subString) {
		subString = StringUtil.normalize(subString, StringUtil.LOWER);
		for (Throwable t = e; t != null; t = t.getCause()) {
			String msg = t.getMessage();
			if (msg != null) {
				msg = StringUtil.normalize(msg, StringUtil.LOWER);
				if (msg.contains(subString)) {
					return true;
				}
			}
		}
		return false;
	}

}
