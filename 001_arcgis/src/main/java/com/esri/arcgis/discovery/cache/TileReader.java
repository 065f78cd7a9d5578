package com.esri.arcgis.discovery.cache;

import java.io.File;

/** Reads tiles of one map cache; subclasses know the storage format. */
public abstract class TileReader {
	protected final String _cacheDir;
	protected String _mapName;
	protected String _tileImgExtn;
	/** tile size in pixels; lock files cover 4096 x 4096 pixels */
	protected int _tileCols = 256;
	protected int _tileRows = 256;
	protected CacheRandomAccessFileFactory cacheRandomAccessFileFactory = new CacheRandomAccessFileFactory(null, null);

	public TileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
		this(cacheDir);
		_mapName = mapName;
		_tileImgExtn = tileImgExtn;
	}

	public TileReader(String cacheDir) {
		_cacheDir = cacheDir;
	}

	/** Reads the cache through the factory: from the cloud store of its file type, with its credentials. */
	public void setCacheRandomAccessFileFactory(CacheRandomAccessFileFactory factory) {
		cacheRandomAccessFileFactory = factory;
	}

	public abstract Tile readMapTile(String layer, int level, int row, int col) throws Exception;

	public abstract boolean isSuperTileLocked(String layer, int level, int row, int col) throws Exception;

	public abstract TileMap generateTileMap(String layer, int level, long row, long column, short width, short height);

	protected String getLayerDir(String layer) {
		return _cacheDir + File.separator + layer;
	}

	protected String toHexString(int value, int digits) {
		return String.format("%0" + digits + "x", value);
	}

	/** @return the bytes as a little-endian number */
	protected long toLong(byte[] bytes) {
		long value = 0;
		for (int i = bytes.length - 1; i >= 0; i--) {
			value = value << 8 | bytes[i] & 0xff;
		}
		return value;
	}
}
