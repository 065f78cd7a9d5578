package com.esri.arcgis.discovery.cache;

/** Opens cache files: in the cloud store of the given type, or on the local file system when there is none. */
public class CacheRandomAccessFileFactory {
	private final CacheRandomAccessFileType fileType;
	private final AccessCredentials accessCredentials;

	public CacheRandomAccessFileFactory(CacheRandomAccessFileType fileType, AccessCredentials accessCredentials) {
		this.fileType = fileType;
		this.accessCredentials = accessCredentials;
	}

	/** @throws RuntimeException when a local file is absent */
	public CacheRandomAccessFile connect(String path) {
		if (fileType == CacheRandomAccessFileType.ALIBABA_OSS) {
			CacheRandomAccessOSSFile file = new CacheRandomAccessOSSFile();
			file.open(path, accessCredentials, fileType);
			return file;
		}
		return new CacheRandomAccessLocalFile(path);
	}
}
