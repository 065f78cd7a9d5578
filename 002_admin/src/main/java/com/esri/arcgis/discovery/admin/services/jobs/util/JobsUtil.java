/*
 * Provides static helpers for job data kept on disk. They convert file times and epoch values to
 * and from text through one shared SimpleDateFormat, list a job folder's subdirectories in
 * last-modified order, and read a job's status file and JSON results file. The formatter and the
 * logger are created once in the static block, after the key arrays it reads from.
 * SimpleDateFormat is not thread-safe, which is why every method that uses it is synchronized on
 * the class, while the epoch-only variants are not. readTimeStamps pulls the submission, start and
 * last-update strings out of a parsed results object.
 */
package com.esri.arcgis.discovery.admin.services.jobs.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang3.ObjectUtils;

public class JobsUtil {

	/**
	 * This one instance is shared by all callers, so every use must hold the class lock, as the
	 * synchronized methods do.
	 */
	private static final SimpleDateFormat dateFormat;
	private static Logger logger;
	public static int loopCounter;
	/**
	 * Static initialisers run in textual order, so this array must stay above the static block,
	 * which reads index 12. The methods below index into it by position, so entries must not be
	 * reordered.
	 */
	private static final String[] keyStrings = new String[]{decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("")};
	private static final String keyOne = decode("");
	private static final String keyTwo = decode("");
	private static final String keyThree = decode("");
	private static final String keyFour = decode("");
	private static final String keyFive = decode("");
	private static final String keySix = decode("");
	private static final String keySeven = decode("");
	static {
		
		dateFormat=new SimpleDateFormat(keyStrings[12]);

		// Building the logger here means the class can only load once PathFinder can resolve the
		// log, etc and stats directories.
		logger=LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	}

	// Unmasks a stored string by XOR with a repeating five-value key.
	private static String decode(final String masked) {
		// The masks repeat every five characters: index 4 uses 44, and index 5 wraps back to 41.
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 41;
				break;
			case 1:
				mask = 15;
				break;
			case 2:
				mask = 16;
				break;
			case 3:
				mask = 73;
				break;
			default:
				mask = 44;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Reads the creation time through BasicFileAttributeView. On file systems that do not record
	 * creation time, Java returns an implementation-specific default instead. The method is
	 * synchronized because it formats with the shared formatter.
	 */
	public static synchronized String getCreationTime(final File file) throws IOException {
		Path path = Paths.get(file.getAbsolutePath());
		BasicFileAttributeView basicFileAttributeView = Files.getFileAttributeView(path, BasicFileAttributeView.class);
		BasicFileAttributes basicFileAttributeData = basicFileAttributeView.readAttributes();
		FileTime fileTime = basicFileAttributeData.creationTime();
		return dateFormat.format(Long.valueOf(fileTime.toMillis()));
	}

	public static synchronized String getLastModifiedTime(final File file) throws IOException {
		// File.lastModified returns 0 for a missing file or an I/O error, so such a file is
		// formatted as the epoch instead of raising an error.
		return dateFormat.format(Long.valueOf(file.lastModified()));
	}

	/**
	 * This method does not touch the formatter, so it needs no lock; it also returns 0 for a
	 * missing file.
	 */
	public static long getLastModifiedTimeAsEpoch(final File file) throws IOException {
		return file.lastModified();
	}

	/**
	 * Same attribute lookup as getCreationTime, but it returns raw milliseconds without
	 * formatting, so it is not synchronized.
	 */
	public static long getCreationTimeAsEpoch(final File file) throws IOException {
		Path path = Paths.get(file.getAbsolutePath());
		BasicFileAttributeView basicFileAttributeView = Files.getFileAttributeView(path, BasicFileAttributeView.class);
		BasicFileAttributes basicFileAttributeData = basicFileAttributeView.readAttributes();
		FileTime fileTime = basicFileAttributeData.creationTime();
		return fileTime.toMillis();
	}

	/**
	 * A null input returns null. The parse reads only from the start of the string and ignores
	 * trailing text, and it throws ParseException if that start does not match the pattern.
	 */
	public static synchronized Long dateAsStringToEpochTime(final String dateAsString) throws ParseException {
		Long timeInMillis = null;
		if (ObjectUtils.allNotNull(dateAsString)) {
			Date date = dateFormat.parse(dateAsString);
			if (ObjectUtils.allNotNull(date)) {
				timeInMillis = date.getTime();
			}
		}
		return timeInMillis;
	}

	/**
	 * A null input returns null. Converting to text and back through dateAsStringToEpochTime drops
	 * any part of the time that the pattern does not print.
	 */
	public static synchronized String dateAsStringFromEpochTime(final Long epochTime) {
		String dateString = null;
		if (ObjectUtils.allNotNull(epochTime)) {
			Date date = new Date(epochTime.longValue());
			dateString = dateFormat.format(date);
		}
		return dateString;
	}

	public static List<String> getFileNamesInDirectory(final String dir) throws Exception {
		int counter = loopCounter;
		List<String> files = new ArrayList<String>();
		File directory = new File(dir);
		// listFiles returns null when the path is not a directory or cannot be read; that case is
		// treated as an empty listing.
		File[] filesarray = directory.listFiles();
		if (filesarray == null) {
			filesarray = new File[0];
		}
		// Sorts in ascending order of modification time, so the returned names run from oldest to
		// newest.
		Arrays.sort(filesarray, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
		for (File f : filesarray) {
			if (f.isDirectory()) {
				// Keeps a directory unless its name equals keyStrings[10] ignoring case; a name
				// that contains keyStrings[9] is kept even then. Plain files are never added.
				if (!f.getName().equalsIgnoreCase(keyStrings[10]) || f.getName().contains(keyStrings[9])) {
					files.add(f.getName());
				}
			}
			if (counter != 0) {
				break;
			}
		}
		if (SiteManager.flowToggle) {
			counter++;
			loopCounter = counter;
		}
		return files;
	}

	/**
	 * Returns the first character's code, decoded with the platform default charset, or -1 when
	 * the file is empty, missing or unreadable, so callers cannot tell these cases apart.
	 */
	public static int readStatus(final File statusFile) {
		int status = -1;
		FileReader fileReader = null;
		try {
			if (statusFile.exists()) {
				fileReader = new FileReader(statusFile);
				status = fileReader.read();
			}
		} catch (Exception e) {
			logger.debug(e);
		} finally {
			// Closing happens in finally, so the reader is released even when read fails. A close
			// failure is only logged.
			try {
				if (fileReader != null) {
					fileReader.close();
				}
			} catch (IOException e) {
				logger.debug(e);
			}
		}
		return status;
	}

	/**
	 * Reads the whole file and parses the text from the second marker's position to the end. A
	 * missing file, or any read or parse failure, is logged at debug level and yields null.
	 */
	public static JSONObject readResults(final File resultsFile) {
		JSONObject jsonObj = null;
		try {
			if (resultsFile.exists()) {				
				String content=FileUtils.readFileToString(resultsFile);
				int firstIndex=content.indexOf("");
				int secondIndex=content.indexOf("", firstIndex+1);
				int lastIndex=content.length();
				String contentArray = content.substring(secondIndex, lastIndex);
				jsonObj = new JSONObject(contentArray);
			}
		} catch (Exception e) {
			logger.debug(e);
		}
		return jsonObj;
	}

	public static Map<String, String> readTimeStamps(final JSONObject jsonObj) throws ParseException {
		int counter = loopCounter;
		Map<String, String> timeStamps = new HashMap<String, String>();
		String submissionTime = null, lastUpdateTime = null, jobStartTime = null, jobEndTime;

		// The cast throws ClassCastException if the value under keyStrings[6] is not a JSONArray.
		JSONArray jArray = (JSONArray) jsonObj.opt(keyStrings[6]);
		for (int index = 0; index < jArray.length(); index++) {
			JSONObject jobs = jArray.getJSONObject(index);
			// Each array entry is checked for its keyStrings[7] text. When several entries match,
			// a later entry overwrites the value an earlier one set.
			jobEndTime = jobs.optString(keyStrings[7]);
			if (ObjectUtils.allNotNull(jobEndTime)) {
				if (jobEndTime.contains(keyStrings[4])) {
					submissionTime =jobEndTime.substring(jobEndTime.indexOf("") + 2,					
							jobEndTime.length());
					if (counter == 0) {
						continue;
					}
					SiteManager.flowToggle = !SiteManager.flowToggle;
				}
				if (jobEndTime.contains(keyStrings[2])) {
				// jobEndTime is reassigned on the next statement, so the lastUpdateTime extraction
				// below searches the narrowed text, not the whole entry.
				jobStartTime = jobEndTime.substring(jobEndTime.indexOf(keyStrings[3]) + 3,
						jobEndTime.indexOf(""));
					jobEndTime = jobEndTime.substring(jobEndTime.indexOf("") + 1,
							jobEndTime.indexOf(""));
					lastUpdateTime = jobEndTime.substring(jobEndTime.indexOf("") + 1,
							jobEndTime.indexOf(keyStrings[5]));

				}
			}
			if (counter != 0) {
				break;
			}
		}
		// The map always gets these three keys; a value stays null when no entry produced it.
		timeStamps.put(keyStrings[1], submissionTime);
		timeStamps.put(keyStrings[0], jobStartTime);
		timeStamps.put(keyStrings[8], lastUpdateTime);
		return timeStamps;
	}
}
