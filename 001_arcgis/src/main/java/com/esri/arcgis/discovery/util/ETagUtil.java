package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Utility methods for managing a timestamp (eTag) file in a directory.   The
 * timestamp is actually a number in String format containing the number of milliseconds
 * since January 1, 1970 (Unix Time).
 */
public class ETagUtil {

	/** The retry limit. */
	private static final int retryLimit = 10;

	private static final int defaultMaxRetryAttempts = 100;


	/** The logger. */
	private static Logger logger = null;

	private static final String sharedText = decode(""); //$NON-NLS-1$

	/** Masked file suffixes and log message parts. */
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""), decode(""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			decode(""), decode(""), decode(""), decode(""), decode(""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			decode(""), decode(""), decode(""), decode("") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	};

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
					mask = 38;
					break;
				case 1:
					mask = 86;
					break;
				case 2:
					mask = 47;
					break;
				case 3:
					mask = 80;
					break;
				default:
					mask = 69;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Sets the logger.
	 *
	 * @param logger the new logger
	 */
	public static void setLogger(Logger logger)
	{
		ETagUtil.logger = logger;
	}

	/**
	 * Writes a new eTag for the given file, using the default number
	 * of retry attempts.
	 *
	 * @param dirPath the absolute directory name being tagged
	 * @param fileName the name the eTag file is derived from
	 * @return The new eTag value
	 * @throws Exception the exception
	 */
	public static long writeETag(String dirPath, String fileName) throws Exception
	{
		return writeETag(dirPath, fileName, defaultMaxRetryAttempts);
	}

	/**
	 * An abbreviated writing of the etag in a file.
	 *
	 * @param fullFilePath the full path the eTag file is derived from
	 * @return the new eTag value
	 * @throws Exception the exception
	 */
	public static long writeETag(String fullFilePath) throws Exception
	{
		//Create a new eTag from the current time
		long newETag = System.currentTimeMillis() + 1000L;

		//Lock the eTag file and write the text
		com.esri.arcgis.discovery.lock.filesystem.LockUtil.lockAndWriteFile(String.valueOf(newETag), fullFilePath + STRINGS[6]);

		return newETag;
	}

	/**
	 * Sets the eTag inside  a eTag file.
	 *
	 * @param dirPath the absolute directory name being tagged
	 * @param fileName the name the eTag file is derived from
	 * @param maxRetryAttempts the max retry attempts
	 * @return The new eTag that was used
	 * @throws Exception the exception
	 */
	public static long writeETag(String dirPath, String fileName, int maxRetryAttempts) throws Exception
	{
		FSLock writeLock = null;
		long newETag = 0L;
		int retryCount = 1;
		String fullPath = dirPath;
		try
		{
			//Create a new eTag from the current time
			newETag = System.currentTimeMillis() + 1000L;

			if (!fullPath.endsWith(File.separator)) {
				fullPath = fullPath + File.separator;
			}

			fullPath = fullPath + fileName + STRINGS[9];
			//Start a write lock of 120 sec
			writeLock = FSLockManager.writeLock(fullPath, 120000L);
			if(writeLock == null)
				throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());

			//Get the eTag in String form
			String eTag = String.valueOf(newETag);
			boolean writing = true;
			while(writing && retryCount <= maxRetryAttempts)
			{
				try {
					FileUtil.writeStringToFile(fullPath, eTag, true);
					writing = false;
				}
				catch (FileNotFoundException fe) {
					if(fe.getMessage().contains(STRINGS[11]) && retryCount <= maxRetryAttempts-1){
						//retry while attempts remain
						retryCount++;
					}
					else
						throw fe;
				}
				catch (Exception e) {
					throw e;
				}
			}
			logMessage(STRINGS[10] + fullPath + STRINGS[8] + retryCount + ThreadUtil.getStackTrace());
		}
		catch (Exception e){
			logMessage(STRINGS[12] + fullPath + STRINGS[13] + retryCount + e.getLocalizedMessage());
			logErrorStack(e);
			throw e;
		} finally {
			if (writeLock != null) {
				writeLock.release();
			}
		}
		return newETag;
	}

	/**
	 * Deletes the eTag file.
	 *
	 * @param dirPath the absolute directory name being tagged
	 * @param fileName the name the eTag file is derived from
	 * @throws Exception
	 */
	public static void deleteETag(String dirPath, String fileName) throws Exception
	{
		String path = dirPath;
		try {
			if (!path.endsWith(File.separator)) {
				path = path + File.separator;
			}
			path = path + fileName + STRINGS[0];
			com.esri.arcgis.discovery.lock.filesystem.LockUtil.lockAndDeleteFile(new File(path));
			logMessage(STRINGS[4] + path + STRINGS[3] + ThreadUtil.getStackTrace());
		} catch (Exception e) {
			logMessage(STRINGS[1] + path + STRINGS[2] + e.getLocalizedMessage());
			logErrorStack(e);
			throw e;
		}
	}

	/**
	 * Reads a timestamp from the supplied eTag file name.  An exception
	 * is thrown if the eTag cannot be determined.
	 *
	 * @param dirPath the absolute directory name being tagged
	 * @param fileName the name the eTag file is derived from
	 * @return a {@code long} that is the value in the tracker file,
	 * representing the timestamp of the last file change.
	 * @throws Exception the exception
	 */
	public static long readETag(String dirPath, String fileName) throws Exception
	{
		String path = dirPath;
		try {
			if(!path.endsWith(File.separator)) {
				path += File.separator;
			}
			path = path + fileName + STRINGS[7];
			return Long.parseLong(FileUtil.readFileAsString(path));
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Read a eTag, but try again if the method fails
	 *
	 * @param dirPath the absolute directory name being tagged
	 * @param fileName the name the eTag file is derived from
	 * @return the eTag, or -1 if it could not be read
	 */
	public static long readETagWithRetries(String dirPath, String fileName) {
		long eTag = -1L;
		//retry
		for (int i = 0; i < retryLimit; i++) {
			try {
				eTag = readETag(dirPath, fileName);
				break;
			} catch (Throwable e) {
			}
		}
		return eTag;
	}

	/**
	 * Are the eTag values equal.
	 *
	 * @param dirPath the absolute directory name being tagged
	 * @param fileName the name the eTag file is derived from
	 * @param knownETag the eTag value from a prior read
	 * @return true if the values are equal<BR>
	 * false if the values are not equal or the eTag cannot be read
	 */
	public static boolean areETagsEqual(String dirPath, String fileName, long knownETag)
	{
		try
		{
			long newEtag = readETag(dirPath, fileName);
			if(newEtag != knownETag)
			{
				//The eTag has changed
				return false;
			}
			else
			{
				//The eTag has not changed since the prior read
				return true;
			}
		}
		catch (Throwable t)
		{
			//The eTag could not be read
			return false;
		}
	}

	/**
	 * Checks to see if the file eTag exists.
	 *
	 * @param dirPath the absolute directory name being tagged
	 * @param fileName the name the eTag file is derived from
	 * @return true, if successful
	 */
	public static boolean eTagExists(String dirPath, String fileName)
	{
		String path = dirPath;
		try {
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			path = path + fileName + STRINGS[5];
			File eTagFile = new File(path);
			return eTagFile.exists();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Log the message if a logger is set.  The message is logged
	 * with a level of DEBUG.
	 *
	 * @param message the message
	 */
	public static void logMessage(String message)
	{
		if(logger != null)
		{
			logger.debug(message);
		}
	}

	/**
	 * Log error stack.
	 *
	 * @param t the error
	 */
	public static void logErrorStack(Throwable t)
	{
		if(logger != null)
		{
			logger.debug(t);
		}
	}
}
