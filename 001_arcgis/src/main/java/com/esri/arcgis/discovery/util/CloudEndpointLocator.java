/*
 * Looks up cloud storage and table service endpoints and region names in a JSON regions document
 * keyed by provider name, where each provider holds an array of region objects. Every lookup goes
 * through loadEndpointConfig, which parses the document once and keeps it in a static field shared
 * by all callers. getProperty finds a region by name and returns its first present candidate
 * property, while getPropertyMatching finds an element by any property value and returns another
 * property of that element.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.cache.AccessCredentials;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CloudEndpointLocator {
	/**
	 * Every JSON key, request method, remote URL, resource path and error message the class uses
	 * is picked from this array by index.
	 */
	private static final String[] lookupKeys = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	/**
	 * Set by the first successful load and returned by every later call, whatever provider key or
	 * file path that call passes; nothing clears it.
	 */
	private static JSONObject cachedConfig = null;
	public static final String BLOB_STORE_ENDPOINT = "";
	public static final String BLOB_STORE_PRIVATE_ENDPOINT = "";
	public static final String TABLE_STORE_ENDPOINT = "";
	public static final String TABLE_STORE_PRIVATE_ENDPOINT = "";

	public static String getS3EndPoint(final String s3EndpointConfigJsonFilePath, String region) throws Exception {
		return CloudEndpointLocator.getProperty(AccessCredentials.Provider.AMAZON.getProviderNameInRegionsFile(), region, new String[] { CloudEndpointLocator.lookupKeys[0] }, s3EndpointConfigJsonFilePath);
	}

	/**
	 * This is the reverse lookup: it finds the region element whose property at index 6 equals the
	 * given endpoint, ignoring case, and returns its property at index 7.
	 */
	public static String getS3Region(final String s3EndpointConfigJsonFilePath, final String regionEndpoint) throws Exception {
		return CloudEndpointLocator.getPropertyMatching(AccessCredentials.Provider.AMAZON.getProviderNameInRegionsFile(), CloudEndpointLocator.lookupKeys[6], regionEndpoint, CloudEndpointLocator.lookupKeys[7], s3EndpointConfigJsonFilePath);
	}

	public static String getDynamoDBEndPoint(final String dynamoDBEndpointConfigJsonFilePath, String region) throws Exception {
		return CloudEndpointLocator.getProperty(AccessCredentials.Provider.AMAZON.getProviderNameInRegionsFile(), region, new String[] { CloudEndpointLocator.lookupKeys[8] }, dynamoDBEndpointConfigJsonFilePath);
	}

	private static String getPropertyMatching(final String providerRegionsJsonKey, final String matchThisPropertyOfAnElement, final String toThisValue, final String extractThisPropertyFromThatElement, final String fallbackLocalResourceFile) {
		final JSONObject regionsJSONObject = loadEndpointConfig(providerRegionsJsonKey, fallbackLocalResourceFile);

		if (regionsJSONObject == null) {
			throw new RuntimeException(CloudEndpointLocator.lookupKeys[1]);
		} else {
			// getJSONObject throws if the provider key is absent, whereas getProperty checks with
			// has and returns null in that case.
			final JSONObject providerRegionsJSONObject = regionsJSONObject.getJSONObject(providerRegionsJsonKey);
			final JSONArray regionsJSONArray = providerRegionsJSONObject.optJSONArray(CloudEndpointLocator.lookupKeys[2]);

			if (regionsJSONArray == null) {
				return null;
			} else {
				for (int i = 0; i < regionsJSONArray.length(); i++) {
					final JSONObject aRegionWrapped = regionsJSONArray.getJSONObject(i);

					// Elements that lack either property are skipped rather than failing, and the
					// first match in array order wins.
					if (aRegionWrapped.has(matchThisPropertyOfAnElement) && aRegionWrapped.getString(matchThisPropertyOfAnElement).equalsIgnoreCase(toThisValue) && aRegionWrapped.has(extractThisPropertyFromThatElement)) {
						
						return aRegionWrapped.getString(extractThisPropertyFromThatElement);
					}
				}
				return null;
			}
		}
	}

	public static String getProperty(final String providerRegionsJsonKey, final String regionName, final String[] extractThisPropertyFromThatElement, final String fallbackLocalResourceFile) {
		final JSONObject s3RegionsJSONObject = loadEndpointConfig(providerRegionsJsonKey, fallbackLocalResourceFile);

		if (s3RegionsJSONObject == null) {
			throw new RuntimeException(CloudEndpointLocator.lookupKeys[13]);
		} else {
			// An unknown provider yields null, not an exception.
			if (!s3RegionsJSONObject.has(providerRegionsJsonKey)) {

				return null;
			}

			final JSONObject s3ProviderConfigWrapped = s3RegionsJSONObject.getJSONObject(providerRegionsJsonKey);
			final JSONArray s3RegionsJSONArray = s3ProviderConfigWrapped.optJSONArray(CloudEndpointLocator.lookupKeys[14]);

			if (s3RegionsJSONArray == null) {
				return null;
			} else {
				for (int i = 0; i < s3RegionsJSONArray.length(); i++) {
					final JSONObject aRegionWrapped = s3RegionsJSONArray.getJSONObject(i);

					// The comparison ignores case, so a region stored as "us-west-2" matches a
					// request for "US-WEST-2".
					if (regionName.equalsIgnoreCase(aRegionWrapped.optString(CloudEndpointLocator.lookupKeys[12]))) {
						// Candidate names are tried in array order, so an earlier name wins when
						// an element has several of them.
						for (String candidatePropertyName : extractThisPropertyFromThatElement) {
							if (aRegionWrapped.has(candidatePropertyName)) {
								return aRegionWrapped.getString(candidatePropertyName);
							}
						}
						// the first matching region decides; no fallback to later entries
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the body only for HTTP 200 and null for any other status; any exception is replaced
	 * by one carrying the message at index 9, so the original cause is lost.
	 */
	private static String fetchRemoteText(String CloudEndPointsFileURL, String END_POINT) throws Exception {
		String jsonFile = null;
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(CloudEndPointsFileURL).openConnection();
			connection.setRequestMethod(CloudEndpointLocator.lookupKeys[11]);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			int responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				jsonFile = StreamUtil.readStringFromStream(inputStream);
			}
		} catch (Exception ex) {
			throw new Exception(CloudEndpointLocator.lookupKeys[9]);
		}
		return jsonFile;
	}

	// Loads the endpoint configuration once: local file first, then remote sources, then the bundled resource.
	private static JSONObject loadEndpointConfig(String providerRegionsJsonKey, String fallbackLocalResourceFile) {
		if (cachedConfig != null) {
			return cachedConfig;
		}
		String localCloudStorageFilePath = fallbackLocalResourceFile;
		String cloudPointSTR = null;
		try {
			// Read or parse errors on the local file are swallowed so that the remote sources are
			// tried next.
			cloudPointSTR = FileUtil.readFileAsString(localCloudStorageFilePath);
			if (cloudPointSTR != null && !cloudPointSTR.isEmpty()) {
				cachedConfig = new JSONObject(cloudPointSTR);
				return cachedConfig;
			}
		} catch (Exception ex) {

		}
		List<String> prioritizedRemoteJsonList = new ArrayList();
		AccessCredentials.Provider provider = AccessCredentials.Provider.fromStringIgnoreCase(providerRegionsJsonKey);

		// For these two providers the URL at index 4 goes ahead of the general URL at index 3, so
		// it is fetched first.
		if (provider != null && (provider == AccessCredentials.Provider.ALIBABA || provider == AccessCredentials.Provider.HUAWEI)) {
			prioritizedRemoteJsonList.add(CloudEndpointLocator.lookupKeys[4]);
		}
		prioritizedRemoteJsonList.add(CloudEndpointLocator.lookupKeys[3]);
		for (String cloudPointURL : prioritizedRemoteJsonList) {
			try {
				cloudPointSTR = CloudEndpointLocator.fetchRemoteText(cloudPointURL, null);

				// Null or empty bodies move on to the next URL, and fetch or parse failures do the
				// same through the catch below.
				if (cloudPointSTR == null || cloudPointSTR.isEmpty()) {
					continue;
				}
				cachedConfig = new JSONObject(cloudPointSTR);
				return cachedConfig;
			} catch (Exception ex) {

			}
		}
		InputStream inputStream = null;
		try {
			inputStream = FileUtil.getFileResourceAsStream(CloudEndpointLocator.class, CloudEndpointLocator.lookupKeys[5]);
			String cloudFileStrStr = StreamUtil.readStringFromStream(inputStream);
			// An empty bundled resource ends the search with null, and callers turn that null into
			// a RuntimeException.
			if (cloudFileStrStr == null || cloudFileStrStr.isEmpty()) {
				return null;
			}
			cachedConfig = new JSONObject(cloudFileStrStr);
			return cachedConfig;
		} catch (Exception ex) {

		} finally {
			// The stream is closed on the return path and on the exception path alike.
			try {
				if (inputStream == null) {

				} else {
					inputStream.close();
				}
			} catch (IOException ex) {

			}
		}
		return null;
	}
}
