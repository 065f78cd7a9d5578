package com.esri.arcgis.discovery.cache;

import java.util.Locale;

/** Credentials and region of a cloud store, with the path of the regions file that maps regions to endpoints. */
public class AccessCredentials {

	public enum CredentialType {
		ACCESS_KEY
	}

	public enum Provider {
		AMAZON, ALIBABA, HUAWEI;

		public String getProviderNameInRegionsFile() {
			return name().toLowerCase(Locale.ROOT);
		}

		/** @return the provider of that name, or null */
		public static Provider fromStringIgnoreCase(String name) {
			for (Provider provider : values()) {
				if (provider.name().equalsIgnoreCase(name)) {
					return provider;
				}
			}
			return null;
		}
	}

	private final CredentialType credentialType;
	private final String username;
	private final String password;
	private final String regionString;
	private final String cloudStorageRegionsFilePath;

	public AccessCredentials(CredentialType credentialType, String username, String password, String regionString,
			String cloudStorageRegionsFilePath) {
		this.credentialType = credentialType;
		this.username = username;
		this.password = password;
		this.regionString = regionString;
		this.cloudStorageRegionsFilePath = cloudStorageRegionsFilePath;
	}

	public CredentialType getCredentialType() {
		return credentialType;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getRegionString() {
		return regionString;
	}

	public String getCloudStorageRegionsFilePath() {
		return cloudStorageRegionsFilePath;
	}

	/** Tells credentials apart (the key of the shared client per credentials). */
	@Override
	public String toString() {
		return credentialType + ":" + username + "@" + regionString + ":" + cloudStorageRegionsFilePath;
	}
}
