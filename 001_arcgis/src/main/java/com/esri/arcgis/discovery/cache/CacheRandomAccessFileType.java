/*
 * Each store type names its cloud provider, whose lower-case name is the key looked up in the
 * cloud storage regions file.
 */
package com.esri.arcgis.discovery.cache;

/** The cloud store a cache lives in. */
public enum CacheRandomAccessFileType {
	ALIBABA_OSS(AccessCredentials.Provider.ALIBABA);

	private final AccessCredentials.Provider provider;

	CacheRandomAccessFileType(AccessCredentials.Provider provider) {
		this.provider = provider;
	}

	public String getProviderNameInRegionsFile() {
		return provider.getProviderNameInRegionsFile();
	}
}
