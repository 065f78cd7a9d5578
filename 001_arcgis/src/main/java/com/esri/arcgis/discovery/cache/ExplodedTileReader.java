/*
 * Resolves exploded-cache tiles to individual files, one per tile, and opens them through the
 * inherited cacheRandomAccessFileFactory. readMapTile and isSuperTileLocked both turn level, row
 * and column into a file path with buildTilePath under the directory from getLayerDir, then add a
 * suffix taken from STRINGS. The static block must have filled STRINGS before either method runs,
 * which class initialization guarantees. No tile availability map is produced for this format.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Cache tile reader for the exploded cache storage format.
 */
public class ExplodedTileReader extends TileReader {

  /**
   * Ten strings filled once by the static block and then only read: layer default, file suffixes
   * and content types, picked by index in the methods below.
   */
  private static final String[] STRINGS;

  // decodes the string table used by this reader
  static {
    String[] decoded = new String[10];
    String[] target = decoded;
    int slot = 0;
    String encoded = "";
    int next = -1;
    // Each pass converts one encoded string, XORing characters with a key picked by position
    // modulo 5, and stores it; the first pass, with next at -1, lands in the default branch and
    // fills slot 0, then cases 0 to 8 fill slots 1 to 9, and STRINGS is assigned only after slot
    // 9.
    decode: while (true) {
      int current = next;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int limit = length;
      char[] buffer = chars;
      int state;
      if (length == 1) {
        state = 0;
      } else {
        state = 1;
      }
      while (true) {
        if (state == 0) {
          char[] work = buffer;
          int index = pos;
          while (true) {
            char ch = work[index];
            int key;
            switch (pos % 5) {
              case 0:
                key = 110;
                break;
              case 1:
                key = 66;
                break;
              case 2:
                key = 76;
                break;
              case 3:
                key = 57;
                break;
              default:
                key = 26;
                break;
            }
            work[index] = (char) (ch ^ key);
            pos++;
            if (limit != 0) {
              break;
            }
            work = buffer;
            index = limit;
          }
          state = 1;
          continue;
        }
        if (limit <= pos) {
          String value = new String(buffer).intern();
          switch (current) {
            case 0:
              target[slot] = value;
              target = decoded;
              slot = 2;
              encoded = "";
              next = 1;
              continue decode;
            case 1:
              target[slot] = value;
              target = decoded;
              slot = 3;
              encoded = "";
              next = 2;
              continue decode;
            case 2:
              target[slot] = value;
              target = decoded;
              slot = 4;
              encoded = "";
              next = 3;
              continue decode;
            case 3:
              target[slot] = value;
              target = decoded;
              slot = 5;
              encoded = "";
              next = 4;
              continue decode;
            case 4:
              target[slot] = value;
              target = decoded;
              slot = 6;
              encoded = "";
              next = 5;
              continue decode;
            case 5:
              target[slot] = value;
              target = decoded;
              slot = 7;
              encoded = "";
              next = 6;
              continue decode;
            case 6:
              target[slot] = value;
              target = decoded;
              slot = 8;
              encoded = "";
              next = 7;
              continue decode;
            case 7:
              target[slot] = value;
              target = decoded;
              slot = 9;
              encoded = "";
              next = 8;
              continue decode;
            case 8:
              target[slot] = value;
              STRINGS = decoded;
              break decode;
            default:
              target[slot] = value;
              target = decoded;
              slot = 1;
              encoded = "";
              next = 0;
              continue decode;
          }
        }
        state = 0;
      }
    }
  }

  public ExplodedTileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
    super(cacheDir, mapName, tileImgExtn, cacheHeader);
  }

  public ExplodedTileReader(String cacheDir) {
    super(cacheDir);
  }

  @Override
  public Tile readMapTile(String layer, int level, int row, int col) throws Exception {
    // A null layer falls back to the default layer name at STRINGS[8].
    if (layer == null)
      layer = STRINGS[8];
    
    String layerDir = getLayerDir(layer);
    String path = buildTilePath(layerDir, level, row, col);

    CacheRandomAccessFile cachefile = null;
    try {
      String contentType = null;
      // A configured image extension is used directly as the file suffix, and the content type is
      // either the fixed STRINGS[3] for the STRINGS[5] extension or STRINGS[7] followed by the
      // extension.
      if (_tileImgExtn != null) {
        cachefile = cacheRandomAccessFileFactory.connect(path + "" + _tileImgExtn);
        if (_tileImgExtn != null && _tileImgExtn.equalsIgnoreCase(STRINGS[5]))
          contentType = STRINGS[3];
        else
          contentType = STRINGS[7] + _tileImgExtn;
      } else {
        if (_mapName == null) {
          cachefile = cacheRandomAccessFileFactory.connect(path);
          contentType = STRINGS[2];
        } else {
          // With a map name but no extension, the STRINGS[6] suffix is tried first and a
          // RuntimeException from connect falls through to the STRINGS[9] suffix; if that also
          // fails, the outer catch returns null.
          try {
            cachefile = cacheRandomAccessFileFactory.connect(path + STRINGS[6]);
            contentType = STRINGS[4];
          } catch (RuntimeException ex) {
            cachefile = cacheRandomAccessFileFactory.connect(path + STRINGS[9]);
            contentType = STRINGS[1];
          }
        }
      }
      return new Tile(cachefile, contentType, cachefile.lastModified());
    } catch (FileNotFoundException | RuntimeException ex) {
      if (cachefile != null)
        cachefile.close();
    }

    return null;
  }

  @Override
  public boolean isSuperTileLocked(String layer, int level, int row, int col) throws Exception {
    // have to account for tile coverage disparity between
    // layer tiling schemes and map tiling schemes
    int superCol = 4096 / _tileCols;
    int superRow = 4096 / _tileRows;
    int superLockTileCol = (col / superCol) * superCol;
    int superLockTileRow = (row / superRow) * superRow;
    String layerDir = getLayerDir(layer);
    String path = buildTilePath(layerDir, level, superLockTileRow, superLockTileCol);
    // Locking is signalled only by the presence of this file; its contents are never read.
    String lockPath = path + STRINGS[0];
    File lock = new File(lockPath);
    // if a lock-file exists it is considered locked
    return lock.exists();
  }

  private String buildTilePath(String rootLayerDir, int level, int row, int col) {
    StringBuilder pathBuf = new StringBuilder(rootLayerDir);
    pathBuf.append("");

    String strLevelDir = String.valueOf(level);
    if (level < 10)
      strLevelDir = "" + strLevelDir;

    pathBuf.append("");
    pathBuf.append(strLevelDir);
    pathBuf.append("");
    // Row and column are each passed through toHexString with a width of 8, unlike the super-tile
    // paths, because each exploded tile has its own file.
    pathBuf.append("").append("").append(toHexString(row, 8)).append("").append("").append(toHexString(col, 8));
    
    return pathBuf.toString();
  }

  @Override
  public TileMap generateTileMap(String layer, int level, long row, long column, short width, short height) {
    // No availability map is built for this format, so callers receive null.
    return null;
  }
}
