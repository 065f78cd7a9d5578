/*
 * Connects the site's config store to a file-system folder: connect first validates the
 * connection, then opens FSConfigPersistence over that folder. Every read and write the inherited
 * ConfigStore methods make goes through that persistence, so connect must run before them.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;

/** The site's config store in the folder that a file-system connection names. */
public class ServerConfigStore extends ConfigStore {
	public ServerConfigStore() {
	}

	@Override
	public void validate(ConfigStoreConnection conn) throws Exception {
		validateWithoutSiteStamp(conn);
	}

	/** The store's folder must be there, or be made, and be writable. */
	@Override
	public void validateWithoutSiteStamp(ConfigStoreConnection conn) throws Exception {
		// Only file-system connections are accepted; any other store type is refused here.
		if (conn.getType() != ConfigStoreType.FILESYSTEM) {
			throw new AdminException(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(conn.getType(),
					ConfigStoreType.FILESYSTEM).message());
		}
		File dir = new File(conn.getConnectionString());
		// Because && binds before ||, this fails when the folder neither exists nor can be made,
		// or when it is not writable; mkdirs runs only for a missing folder.
		if (!dir.isDirectory() && !dir.mkdirs() || !FileUtil.canWrite(dir.getPath())) {
			throw new AdminException(conn.getConnectionString());
		}
	}

	@Override
	public void connect(ConfigStoreConnection conn) throws Exception {
		validateWithoutSiteStamp(conn);
		// Set only after validation passes.
		persistence = new FSConfigPersistence(conn.getConnectionString());
	}

	@Override
	public void connect(ConfigStoreConnection conn, boolean cacheMode) throws Exception {
		// The cache mode is ignored.
		connect(conn);
	}
}
