/*
 * Caches, per job id, the modification time and status code of each job's status file, so a
 * cleaner can tell whether a job has outlived its timeout. The constructor loads earlier entries
 * from a cache file in the jobs directory, and store writes the whole map back there. isJobExpired
 * and getStatus both go through getEntry, which reads the job's status file when no entry is
 * cached or the cached one is older than the directory timeout. Either call may therefore add or
 * replace entries.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class GPJobsCleanerStatusCache {
	private final File directory;
	private final long directoryTimeout;
	private final long serviceTimeout;
	private Logger logger;
	/**
	 * Maps job id to its cached status. It is filled from the cache file and by getEntry, and
	 * entries leave it only through remove.
	 */
	private HashMap<String, StatusEntry> entries;
	private String filePath;
	
	/**
	 * Matches the -1 that getEntry returns for both fields when a job has no status file.
	 */
	public static final int INVALID = -1;
	private final static String EMPTY = "";
	private static final String[] lookupStrings;

	static
	{
		String[] strings = new String[4];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		lookupStrings = strings;
	}

	// each character is XOR-ed with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5)
			{
			case 0: key = 123; break;
			case 1: key = 104; break;
			case 2: key = 4; break;
			case 3: key = 110; break;
			default: key = 53; break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}
	
	public GPJobsCleanerStatusCache(File directory, long dirTimeout, long serviceTimeout) {
		this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
    			PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		this.directory = directory;
		this.directoryTimeout = dirTimeout;
		this.serviceTimeout = serviceTimeout;
		try {
			// The cache file sits directly in the jobs directory, beside the per-job
			// subdirectories.
			filePath = directory.getAbsoluteFile() + File.separator + lookupStrings[2];
			entries = new HashMap<String, StatusEntry>();
			File file = new File(filePath);
			if(file.exists())
			{
				String allContent = FileUtil.readFileAsString(filePath);
				String[] items = allContent.split("\n");
				for(String item : items){
					// Each line holds job id, modification millis and status. A line that does not
					// split into exactly three parts is skipped.
					String[] arr = item.split(EMPTY);
					try {
						if(arr.length == 3)
							entries.put(arr[0], new StatusEntry(Long.parseLong(arr[1]), Integer.parseInt(arr[2])));
					} catch (Exception e) {
						throw e;
					}
				}
			}
		}catch(Exception e){
			// If reading or parsing fails, the entries loaded before the failure are kept. A new
			// map is made here only if the failure came before the map was allocated.
			if(entries == null)
				entries = new HashMap<String, StatusEntry>();
		}
	}
	
	public void store(){
		try{
			// The text lists every current entry, one per line, in HashMap iteration order, using
			// the same field layout the constructor parses.
			StringBuffer buff = new StringBuffer();
			for(Map.Entry<String, StatusEntry> entry : entries.entrySet()){
				String key = entry.getKey();
				StatusEntry se = entry.getValue();
				buff.append(key);
				buff.append(EMPTY);
				buff.append(se.lastModified);
				buff.append(EMPTY);
				buff.append(se.status);
				buff.append("\n");
			}
			FileUtil.writeStringToFile(filePath, buff.toString(), true);
		}catch(Exception e){
			// A failed save is only logged at debug level. The in-memory map is left as it was, so
			// a later store can try again.
			logger.debug(lookupStrings[1]);
			logger.debug(e);
		}
	}
	
	public boolean isJobExpired(String jobId) {
		StatusEntry entry = getEntry(jobId);
		// Any status outside both groups keeps Long.MAX_VALUE, so the threshold below is hugely
		// negative and the job never expires.
		long timeout = Long.MAX_VALUE;
		// statuses up to 3, 7 and 9 wait for the longer of both timeouts
		if(entry.status <= 3 || 
		    entry.status == 7 ||
		    entry.status == 9)
		{
			timeout = (serviceTimeout > directoryTimeout) ? serviceTimeout : directoryTimeout;
		}else if(entry.status == 4 ||
				entry.status == 5 ||
				entry.status == 6 ||
				entry.status == 8 ||
	    		entry.status == 10)
		{
			// Statuses 4, 5, 6, 8 and 10 use only the directory timeout. Status 10 is also what
			// readStatus returns when it cannot read the file, and 5 is the status that
			// writeFailedMarker writes.
			timeout = directoryTimeout;
		}
		
		// Example: with now=1,000,000, serviceTimeout=600,000 and directoryTimeout=300,000, status
		// 2 gets threshold 400,000, so a lastModified of 350,000 is expired. A job with no status
		// file (-1, -1) falls in the first group and counts as expired once the clock passes the
		// timeout.
		return entry.lastModified < (System.currentTimeMillis() - timeout);
	}
	
	public int getStatus(String jobId) {
		// Returns -1 when the job has no status file.
		StatusEntry entry = getEntry(jobId);
		return entry.status;
	}
	
	/**
	  * Marks a Geoprocessing job as failed by overwriting its status file, if that file exists.
	  * 
	  * @param jobId the job whose status file is written
	  */
	public void markFailed(String jobId){
		// write failed to status file
		File statusFile = getStatusFile(jobId);
		// Does nothing when the status file is absent, and leaves the cached entry as it is.
		writeFailedMarker(statusFile);
	}
	
	public void remove(String jobId) {
		// Drops only the in-memory entry. The cache file keeps it until the next store.
		entries.remove(jobId);
	}
	
	private StatusEntry getEntry(String jobId) {
		StatusEntry status = entries.get(jobId);
		// A cached entry whose file time is older than directoryTimeout is read from disk again.
		// An unchanged file keeps the same old time, so that job is read again on every call.
		if (status == null || isExpired(status)) {
			File file = getStatusFile(jobId);
			if (file.exists()) {
				status = new StatusEntry(file.lastModified(), readStatus(file));
				entries.put(jobId, status);
			} else {
				// The placeholder for a missing file is not cached, so the next call checks the
				// disk again.
				status = new StatusEntry(-1, -1);
			}
		}
		return status;
	}
	
	private boolean isExpired(StatusEntry status) {
		return status.lastModified < (System.currentTimeMillis() - directoryTimeout);
	}
	
	private File getStatusFile(String jobId) {
		// Each job has its own subdirectory, named by its id, that holds its status file.
		String fileName = directory.getAbsolutePath() + File.separator + jobId +  File.separator + lookupStrings[0];
		return new File(fileName);
	}
	
	private int readStatus(File file) {
		// 10 remains the result if the file has vanished or the read fails.
		int status = 10;
		FileReader reader = null;
		try {
			if (file.exists()) {
				reader = new FileReader(file);
				// read returns the first character as decoded by FileReader, not a parsed number,
				// or -1 for an empty file. For example, a first byte of 5 gives status 5.
				status = reader.read();
			}
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		} finally {
            try {
                if ( reader != null ) {
                    reader.close();
                }
            } 
            catch ( IOException e ) {
            	logger.debug(e.getMessage());
            }
        }
		return status;
	}
	
	private void writeFailedMarker(File file) {
		DataOutputStream out = null;
		try {
			if (file.exists()) {
				// FileOutputStream truncates the existing file, so its old contents are replaced.
				FileOutputStream fout = new FileOutputStream(file);
				out = new DataOutputStream(fout);
				// Status 5 is written as a four-byte little-endian int (bytes 05 00 00 00), so
				// readStatus later sees 5 as the first character, followed by a fixed text.
				ByteBuffer intBuf = ByteBuffer.allocate(4);
				intBuf.order(ByteOrder.LITTLE_ENDIAN);
				intBuf.putInt(5);
				out.write(intBuf.array());
				out.writeBytes(lookupStrings[3]);
				out.flush();
			}
		} catch (IOException e) {
			logger.debug(e.getLocalizedMessage());
		} finally {
            try {
                if ( out != null ) {
                	out.close();
                }
            } 
            catch ( IOException e ) {
            	logger.debug(e.getLocalizedMessage());
            }
        }
	}
	
	/**
	 * Immutable snapshot of one status file: its modification time in millis and its status code.
	 */
	private class StatusEntry {
		public final long lastModified;
		public final int status;
		public StatusEntry(long lastModified, int status){
			this.lastModified = lastModified;
			this.status = status;
		}
	}
}
