/*
 * Reads objects from Alibaba OSS cloud storage as byte ranges or whole objects. open reuses or
 * builds a shared OSSClient per credential string, then splits the resource path into bucket and
 * key; it must run before any read. Ranged reads that end within the first 131144 bytes are served
 * from a shared Guava cache of each object's leading bytes. Other reads go straight to OSS, and
 * the object's stream is handed to a background closer.
 */
package com.esri.arcgis.discovery.cache;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.esri.arcgis.discovery.util.CloudEndpointLocator;
import com.esri.arcgis.discovery.util.StreamCloser;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Class CacheRandomAccessOSSFile: implements the CacheRandomAccessFile
 * interface for Alibaba OSS files.
 */
public class CacheRandomAccessOSSFile implements CacheRandomAccessFile {

	private OSSClient ossClient = null;
	private String objectKey;
	private String bucketName;
	/**
	 * A value of -1 means no timestamp is known yet, so lastModified() must query OSS.
	 */
	private long lastModified = -1;
	
	/**
	 * open overwrites this default with the type passed to it.
	 */
	private CacheRandomAccessFileType fileType = CacheRandomAccessFileType.ALIBABA_OSS;
	/**
	 * Maximum concurrent connections to OSSClient
	 */
	protected static final int MAX_CONNECTIONS = 250;

	/** Max background threads to close streams **/
	protected static final int MAX_STREAM_CLOSER_THREADS = 20;
	
	// OSSClient objects shared per access credentials
	private static final Map<String, OSSClient> clientCache = new HashMap<String, OSSClient>();
	
	/**
	 * The closer and both caches are static, so every instance in the JVM shares them.
	 */
	private static final StreamCloser streamCloser = new StreamCloser(MAX_STREAM_CLOSER_THREADS);

	/** Guava-based cache for in-memory caching of data retrieved from
	 * cloud storage */
	private static final int MAX_CACHE_SIZE = 10000;
	/**
	 * With MAX_CACHE_SIZE this bounds dataCache to 10000 object prefixes, each dropped 60 minutes
	 * after its last access.
	 */
	private static final long CACHE_EXPIRE_MINUTES = 60;

	// caches the leading bytes of each object, keyed by bucket name and object key
	private static final Cache<String, byte[]> dataCache = CacheBuilder.newBuilder().maximumSize(MAX_CACHE_SIZE).expireAfterAccess(CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES)
			.build();

	public void open(String resource, AccessCredentials accessCredentials, CacheRandomAccessFileType fileType) {
		this.fileType = fileType;

		// Clients are keyed by the credentials' toString, so equal strings share one client and
		// its connections.
		if (clientCache.containsKey(accessCredentials.toString())) {
			ossClient = clientCache.get(accessCredentials.toString());
		} else {

			// A client is built here only for ACCESS_KEY credentials. The endpoint is
			// lookupStrings[0] plus a region property read from the regions file.
			if (accessCredentials.getCredentialType() == AccessCredentials.CredentialType.ACCESS_KEY) {
				String endPoint = lookupStrings[0]
						+ CloudEndpointLocator.getProperty(fileType.getProviderNameInRegionsFile(),
								accessCredentials.getRegionString(),
								new String[] { lookupStrings[1] },
								accessCredentials.getCloudStorageRegionsFilePath());

				ossClient = new OSSClient(endPoint, accessCredentials.getUsername(), accessCredentials.getPassword());
			}
		}

		clientCache.put(accessCredentials.toString(), ossClient);

		// resource in format {bucket name}{/}{object key}
		if (resource.startsWith("") || resource.startsWith(""))
			resource = resource.substring(1);

		// The bucket name ends at the first File.separator. A resource without one makes indexOf
		// return -1, and substring then throws.
		int bucketNameEnd = resource.indexOf(File.separator);
		this.bucketName = resource.substring(0, bucketNameEnd);
		this.objectKey = resource.substring(bucketNameEnd + 1).replace("", "");

		// Resets the timestamp so that an instance opened again does not report the previous
		// object's time.
		lastModified = -1;
	}

	public byte[] read(long startByteIndex, long endByteIndex) throws IOException {

		// the cache is used only for ranges inside the first 131144 bytes
		String cacheKey = bucketName + File.separator + objectKey;
		try {

			// fall back to a direct range request outside the cached range
			if (startByteIndex < 0 || endByteIndex > 131144) {

			} else {

				// try cache
				byte[] newData = null;
				try {
					// Guava loads a missing key once and makes concurrent callers for the same key
					// wait for that load. A hit costs no request but also leaves lastModified
					// unchanged.
					newData = dataCache.get(cacheKey, new Callable<byte[]>() {
						public byte[] call() throws Exception {

							GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, objectKey);
							// OSS ranges are inclusive, so 0 to 131143 covers exactly 131144
							// bytes.
							getObjectRequest.setRange(0, 131143); // cache the first 131144 bytes
							OSSObject ossObject = ossClient.getObject(getObjectRequest);
							return readBytes(ossObject);
						}

					});

					// The int casts cannot overflow because both indices lie within 0 to 131144.
					// For example, read(100, 200) copies 100 bytes from the cached prefix.
					return Arrays.copyOfRange(newData, (int) startByteIndex, (int) endByteIndex);

				} catch (ExecutionException ex) {
					// fall back to regular method if cache is not working for
					// some reason
				}
			}
		} catch (RuntimeException ioException) {
			throw ioException;
		}

		
		// direct range request; the end index is exclusive
		GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, objectKey);
		// The end index is exclusive here, so read(131144, 140000) asks OSS for bytes 131144 to
		// 139999.
		getObjectRequest.setRange(startByteIndex, endByteIndex - 1);
		OSSObject ossObject = ossClient.getObject(getObjectRequest);

		// Remembering the timestamp from this response lets lastModified() skip a separate
		// metadata request.
		lastModified = ossObject.getObjectMetadata().getLastModified().getTime();

		return readBytes(ossObject);
	}

	public byte[] read() throws IOException {		
		
		GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, objectKey);
		OSSObject ossObject = ossClient.getObject(getObjectRequest);

		lastModified = ossObject.getObjectMetadata().getLastModified().getTime();

		return readBytes(ossObject);
	}

	public void close() throws IOException {
	}

	/**
	 * Returns the timestamp from the last direct read if there was one; otherwise it issues a
	 * metadata request each time.
	 */
	public long lastModified() throws IOException {

		if (lastModified != -1)
			return lastModified;

		return ossClient.getObjectMetadata(bucketName, objectKey).getLastModified().getTime();

	}

	public boolean exists() throws IOException {

		return ossClient.doesObjectExist(bucketName, objectKey);

	}

	/**
	 * Any failure while draining the stream is wrapped in an IOException. The object is closed in
	 * the finally block whether or not the read succeeds.
	 */
	private byte[] readBytes(OSSObject ossObject) throws IOException {

		try {
			byte[] result = StreamUtil.readBytesFromStream(ossObject.getObjectContent());
			return result;
		} catch (Exception ex) {
			throw new IOException(ex);
		} finally {
			if (ossObject != null) {
				if (streamCloser != null) {
					streamCloser.close(ossObject);
				} else {
					ossObject.close();
				}
			}
		}
	}

	/**
	 * Pages through the bucket listing by feeding each page's next marker into the request, until
	 * a page reports it is not truncated.
	 */
	protected void printKeys(String bucketName) {
		ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucketName);

		// page through the listing using the next marker
		ObjectListing objectListing;
		do {
			objectListing = ossClient.listObjects(listObjectsRequest);

			for (OSSObjectSummary objectSummary : objectListing.getObjectSummaries()) {
				System.out.println(lookupStrings[2] +

				objectSummary.getKey() + lookupStrings[4] + lookupStrings[3] + objectSummary.getSize() + "");
			}
			listObjectsRequest.setMarker(objectListing.getNextMarker());
		} while (objectListing.isTruncated());

	}

	/**
	 * Clears the shared data and clients for every instance, so the next open on each credential
	 * builds a new client.
	 */
	public static void clearAllCache() {

		if (dataCache != null)
			dataCache.invalidateAll();
		if (clientCache != null)
			clientCache.clear();
	}

	public void clearCache() {
		CacheRandomAccessOSSFile.clearAllCache();
	}

	/**
	 * Index 0 prefixes the endpoint, index 1 is the property name looked up in the regions file,
	 * and indices 2 to 4 label printKeys output.
	 */
	private static final String[] lookupStrings = new String[] { "", "", "", "", "" };
}
