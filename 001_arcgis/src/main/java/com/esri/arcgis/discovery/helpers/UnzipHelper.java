/*
 * Stages a zip archive in a private workspace folder, unzips it there, copies the extracted tree
 * to a destination, and deletes the workspace. The workspace sits under the caller's root and gets
 * a random UUID in its name, so each instance has its own folder. Two flags enforce the call
 * order: one copy (from a file or a stream), then one unzip, then any number of folder copies.
 * cleanup resets both flags so the sequence can start again. Each failure is logged at debug level
 * and rethrown as an Exception with the message and the cause attached.
 */
package com.esri.arcgis.discovery.helpers;

import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class UnzipHelper {
	private String workspacePath = null;
	private String unzipFolder = null;
	private String sourceZipPath = null;
	private Logger logger = null;
	private boolean sourceCopied = false;
	private boolean unzipped = false;

	public UnzipHelper(String rootPath, String uniqueDirName, Logger logger) {
		// Reads ZipHelper's flag rather than one of this class's own; if it is set, JSONObject.b
		// is incremented once per construction.
		boolean enabled = ZipHelper.countEnabled;
		this.logger = logger;
		this.workspacePath = rootPath + File.separator + UnzipHelper.stringTable[1] + UUID.randomUUID().toString();
		this.unzipFolder = this.workspacePath + File.separator + uniqueDirName;
		// Table entry 0 is appended directly to the unzip folder path with no separator, so for
		// root "/tmp" and dir "m1" the paths are "/tmp/<entry1><uuid>/m1" and
		// "/tmp/<entry1><uuid>/m1<entry0>".
		this.sourceZipPath = this.unzipFolder + UnzipHelper.stringTable[0];
		if (enabled) {
			JSONObject.b = JSONObject.b + 1;
		}
	}

	public void copySourceZipAsFile(String sourcePath) throws Exception {

		// check already done before.
		if (sourceCopied == true) {
			// A second copy is refused until cleanup resets the flag.
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourcePath));
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourcePath));
		}

		// create folder which contains source zip and unzipped folder.
		File workspaceDir = new File(this.workspacePath);
		// mkdirs also creates missing parents, and an existing workspace is reused.
		if (workspaceDir.exists() == false) {
			if (workspaceDir.mkdirs() == false) {
				logMessage(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspacePath));
				throw new Exception(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspacePath));
			}
		}

		try {
			FileUtil.copyFile(sourcePath, workspacePath, true);
			// The flag is set only after the copy returns normally, so a failed copy can be
			// retried.
			sourceCopied = true;
		} catch (Exception exp) {
			logException(exp);
			logMessage(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourcePath, workspacePath)
					+ exp.getLocalizedMessage());
			throw new Exception(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourcePath, workspacePath)
					+ exp.getLocalizedMessage(), exp);
		}
	}

	public void copySourceZipAsStream(InputStream sourceStream) throws Exception {

		// check already done before.
		if (sourceCopied == true) {
			// This rejection and the workspace failure below happen before the try, so in those
			// cases the stream is left open for the caller.
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
		}

		// create folder which contains source zip and unzipped folder.
		File workspaceDir = new File(this.workspacePath);
		if (workspaceDir.exists() == false) {
			if (workspaceDir.mkdirs() == false) {
				logMessage(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspacePath));
				throw new Exception(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspacePath));
			}
		}
		// write stream to source zip file in workspace folder.
		try {
			// Once this try is entered, the finally closes the stream whether or not the write
			// succeeds, so the caller must not reuse it.
			FileUtil.writeStreamToFileNIO(sourceStream, this.sourceZipPath);
			sourceCopied = true;
		} catch (Exception exp) {
			logException(exp);
			logMessage(CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message()
					+ exp.getLocalizedMessage());
			throw new Exception(CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message()
					+ exp.getLocalizedMessage(), exp);
		} finally {
			// close source stream
			if (sourceStream != null)
				sourceStream.close();
		}
	}

	public void unzipFileToFolder() throws Exception {

		// must try to call copySourceZip method before.
		if (sourceCopied == false) {
			// Unzip needs one of the two copy methods to have succeeded first.
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
		}

		// check unzip already done before
		if (unzipped == true) {
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(sourceZipPath));
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(sourceZipPath));
		}

		try {
			ZipUtil.unzip(sourceZipPath, unzipFolder);
			// The flag is set only after a successful unzip, so a failed unzip can be retried
			// while the source stays copied.
			unzipped = true;
		} catch (Exception exp) {
			logException(exp);
			logMessage(CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(sourceZipPath)
					+ exp.getLocalizedMessage());
			throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(sourceZipPath)
					+ exp.getLocalizedMessage(), exp);
		}
	}

	public void copyFolderToDestination(String modelPath) throws Exception {
		// copy and unzip must both be done before.
		if (sourceCopied && unzipped) {
			try {
				// No flag changes here, so the extracted folder can be copied to several
				// destinations before cleanup.
				FileUtil.copyDir(unzipFolder, modelPath, true);
			} catch (Exception exp) {
				logException(exp);
				logMessage(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION
						.getMessage(unzipFolder, modelPath) + exp.getLocalizedMessage());
				throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION
						.getMessage(unzipFolder, modelPath) + exp.getLocalizedMessage(), exp);
			}
		} else {
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(unzipFolder, modelPath));
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(unzipFolder,
					modelPath));
		}

	}

	public void cleanup() {

		// delete workspace folder, with 10 retries
		FileUtil.deleteDirWithRetries(this.workspacePath, 10, 1000L);

		// set status to false
		// if after cleanup we want to again perform unzip, it won't be possible
		// until copy source zip called again.
		this.sourceCopied = false;
		// Resetting both flags makes the helper reusable, but only through a fresh copy into the
		// same workspace path.
		this.unzipped = false;
	}

	private void logMessage(String message) {
		// A null logger is tolerated, and failures are then reported only through the thrown
		// exceptions.
		if (this.logger != null) {
			this.logger.debug(message);
		}
	}

	private void logException(Throwable exp) {
		if (this.logger != null) {
			this.logger.debug(exp);
		}
	}
	
	/**
	 * Filled once at class load, and indexed by position in the constructor.
	 */
	private static final String[] stringTable;
	static {
		String[] encoded = new String[] { "", "" };
		stringTable = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			stringTable[i] = decodeString(encoded[i]);
		}
	}

	// Reverses the XOR scrambling of the string constants
	private static String decodeString(String s) {
		// Same position-mod-5 XOR scheme as in the filter, but with different keys; index 3, for
		// example, uses 122.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 42;
				break;
			case 1:
				key = 63;
				break;
			case 2:
				key = 28;
				break;
			case 3:
				key = 122;
				break;
			default:
				key = 21;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
