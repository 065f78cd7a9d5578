package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Cache tile reader for the compact v2 cache storage format.
 */
public class CompactV2TileReaderFileBased extends TileReader {

  private static final int ENTRY_SIZE = 8;
  private static final int SUPER_TILE_SIZE = 128;
  private static final int TILES_PER_BLOCK = SUPER_TILE_SIZE;

  private static final String[] STRINGS;

  // decodes the string table used by this reader
  static {
    String[] decoded = new String[8];
    String[] target = decoded;
    int slot = 0;
    String encoded = "";
    int next = -1;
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
                key = 77;
                break;
              case 1:
                key = 72;
                break;
              case 2:
                key = 46;
                break;
              case 3:
                key = 58;
                break;
              default:
                key = 61;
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

  private class TileSlot {
    long offset = 0;
    long end = 0;
    String contentType = null;
  }

  public CompactV2TileReaderFileBased(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
    super(cacheDir, mapName, tileImgExtn, cacheHeader);
  }

  public CompactV2TileReaderFileBased(String cacheDir) {
    super(cacheDir);
  }

  @Override
  public Tile readMapTile(String layer, int level, int row, int col) throws Exception {

    FileChannel rafile = null;

    try {

      if (layer == null)
        layer = STRINGS[5];

      String layerDir = getLayerDir(layer);
      int superRow = (row / TILES_PER_BLOCK) * TILES_PER_BLOCK; // make sure its on a multiple of 128 block
      int superCol = (col / TILES_PER_BLOCK) * TILES_PER_BLOCK; // make sure its on a multiple of 128 block
      String path = buildTilePath(layerDir, level, superRow, superCol, null);

      File file = new File(path + STRINGS[6]);
      rafile = new FileInputStream(file).getChannel();

      long offset = computeOffset(level, row, col);
      TileSlot tileSlot = readIndex(rafile, offset);
      if ((int) (tileSlot.end - tileSlot.offset) == 0)
        throw new FileNotFoundException();

      int size = (int) (tileSlot.end - tileSlot.offset);
      rafile.position(tileSlot.offset);

      return new Tile(rafile, size, tileSlot.contentType, file.lastModified());

    } catch (FileNotFoundException ex) {
      if (rafile != null)
        rafile.close();
      return null;
    }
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
    String path = buildTilePath(layerDir, level, superLockTileRow, superLockTileCol, STRINGS[4]);
    File lock = new File(path);
    // if a lock-file exists it is considered locked
    return lock.exists();
  }

  /**
   * Reads the 8 byte index entry at the given offset and splits it into the tile's offset and end position.
   */
  private TileSlot readIndex(FileChannel rafile, long offset) throws IOException {

    byte[] bytes = new byte[ENTRY_SIZE];
    rafile.read(ByteBuffer.wrap(bytes), offset);

    BigInteger myBig = new BigInteger(new byte[] { 0x00 });
    for (int ii = 0; ii < 8; ii++) {
      short idata = (short) (bytes[ii] & 0xff);
      myBig = myBig.or(BigInteger.valueOf(idata).shiftLeft(8 * ii));
    }

    long lng1 = myBig.and(BigInteger.valueOf(0xFFFFFFFFFFL)).longValue();
    long lng2 = myBig.shiftRight(40).longValue();

    TileSlot tile = new TileSlot();
    tile.offset = lng1;
    tile.end = lng1 + lng2;
    if (_tileImgExtn != null && _tileImgExtn.equalsIgnoreCase(STRINGS[2]))
      tile.contentType = STRINGS[0];
    else
      tile.contentType = STRINGS[1];
    
    return tile;
  }

  /**
   * Convenience method to read 5 bytes from file directly into long type
   */
  private long readOffset(RandomAccessFile rafile, long offset) throws IOException {
    byte[] bytes = new byte[5];
    rafile.seek(offset);
    rafile.read(bytes);
    return toLong(bytes);
  }

  /**
   * Computes the byte offset of the index entry associated with the specified level, row, col
   * tile information
   */
  private long computeOffset(int level, long row, long col) {

    long rowblock = row / TILES_PER_BLOCK;
    long colblock = col / TILES_PER_BLOCK;
    long rowPerBlock = (row - (rowblock * SUPER_TILE_SIZE));
    long colPerBlock = (col - (colblock * SUPER_TILE_SIZE));
    long absBlockID = SUPER_TILE_SIZE * rowPerBlock + colPerBlock;
    long blockID = 1 + absBlockID;
    if (blockID < 0)
      throw new IllegalArgumentException(STRINGS[3]);
    
    int indexBlockCount = 1024;
    int indexBlockSize = indexBlockCount * 8;
    long indexOffset = (blockID - 1) / indexBlockCount * indexBlockSize + ((blockID - 1) % indexBlockCount) * 8;
    long blockOffsetVal = 20 + indexOffset + 44;
    return blockOffsetVal;
  }

  /**
   * Builds a super tile path
   */
  private String buildTilePath(String rootLayerDir, int level, int row, int col, String tileExtn) {
    StringBuilder pathBuf = new StringBuilder(rootLayerDir);
    pathBuf.append(File.separator);

    String strLevelDir = String.valueOf(level);
    if (level < 10)
      strLevelDir = "" + strLevelDir;

    pathBuf.append("");
    pathBuf.append(strLevelDir);
    pathBuf.append(File.separator);

    if (tileExtn != null && tileExtn.length() > 0)
      pathBuf.append("").append(toHexString(row, 8)).append("").append(toHexString(col, 8)).append("").append(tileExtn);
    else
      pathBuf.append("").append(toHexString(row, 4)).append("").append(toHexString(col, 4));

    return pathBuf.toString();
  }

  /**
   * Generates a tile availability map
   */
  @Override
  public TileMap generateTileMap(String layer, int level, long row, long column, short width, short height) {

    if (row < 0)
      row = 0;
    if (column < 0)
      column = 0;

    if (width < 0)
      width = 8;

    if (height < 0)
      height = 8;

    final int tileSize = 128;

    // normalize the tile start and end coordinates so that they are in the range
    short startTileCol = (short) (column - (column / tileSize) * tileSize);
    short startTileRow = (short) (row - (row / tileSize) * tileSize);
    short endTileCol = (short) (startTileCol + (width - 1));
    short endTileRow = (short) (startTileRow + (height - 1));

    // determine the superTile row and column start positions
    int superTileRow = (int) (row / tileSize) * tileSize;
    int superTileCol = (int) (column / tileSize) * tileSize;

    // determine whether or not the coordinates need clipping
    boolean clipTiles = false;
    if (endTileCol >= tileSize) {
      endTileCol = tileSize - 1;
      clipTiles = true;
    }

    if (endTileRow >= tileSize) {
      endTileRow = tileSize - 1;
      clipTiles = true;
    }

    Location map_location = new Location(column, row, width, height);
    if (clipTiles) {
      // if coordinates were out of range, then we need to make adjustments to
      // the specified row and column counts
      map_location = new Location(column, row, (short) (endTileCol - startTileCol + 1), (short) (endTileRow - startTileRow + 1));
    }

    byte[] map_data_bytes = new byte[(tileSize * tileSize) * 8]; // 8 byte values for all superTile offset + size

    long header = 64;
    long offset = computeOffset(level, row, column);
    FileChannel rafile = null;
    try {

      String layerDir = getLayerDir(layer);
      String path = buildTilePath(layerDir, level, superTileRow, superTileCol, null);
      File file = new File(path + STRINGS[7]);

      rafile = new FileInputStream(file).getChannel();

      int max = (tileSize * tileSize) * 8 + (int) header - 1;

      // the index from the first requested entry to its end
      byte[] tmp_data_bytes = new byte[max + 1 - (int) offset];
      try {
        int length1 = tmp_data_bytes.length;
        int length2 = (int) offset;
        rafile.read(ByteBuffer.wrap(tmp_data_bytes, 0, length1), length2);
        rafile.close();
        rafile = null;
      } catch (IOException ex) {

      }

      System.arraycopy(tmp_data_bytes, 0, map_data_bytes, (int) (offset - header), tmp_data_bytes.length);

    } catch (Exception ex) {

    } finally {
      if (rafile != null) {
        try {
          rafile.close();
        } catch (IOException ex) {

        }
      }
    }

    // initialize some tile map parameters for use below
    long blockIndex = 0;
    long next_block = 0;
    boolean found_tile = false;

    // initialize a location object that is row and column range aware
    Location tile_location = map_location;

    // initialize a list that is sized to the range of the specified tiles
    List tilemap = new ArrayList(tile_location.getWidth() * tile_location.getHeight());

    // loop through all the specified tiles based upon their row and column range
    for (short tileRow = startTileRow; tileRow <= endTileRow; tileRow++) {

      if (tileRow > 0) {
        // if we are not at the top row, then calculate the position of the byte offset
        // within a superTile
        blockIndex = (tileSize * tileRow + (startTileCol + 1)) * ENTRY_SIZE - ENTRY_SIZE;
      } else {
        // just use the column position to index into the byte array/buffer
        blockIndex = (startTileCol + 1) * ENTRY_SIZE - ENTRY_SIZE;
      }

      // define the block index end point
      next_block = blockIndex + ENTRY_SIZE;

      // initialize some tile map parameters for use in the loop below
      int ii = 0;

      // loop over each column in the specified row
      for (short tileCol = startTileCol; tileCol <= endTileCol; tileCol++) {

        // extract the bytes that cover the superTile offset and size
        // the first 5 bytes are the offset, and the last 3 are the total size
        byte[] cell_bytes = new byte[] { 0x00 };
        BigInteger myBig = new BigInteger(cell_bytes);
        ii = 0;
        for (int ary_index = (int) blockIndex; ary_index < next_block; ary_index++) {
          short idata = (short) (map_data_bytes[ary_index] & 0xff);
          myBig = myBig.or(BigInteger.valueOf(idata).shiftLeft(8 * ii));
          ii++;
        }

        long tileSize_ = myBig.shiftRight(40).longValue();

        if (tileSize_ <= 0) {
          tilemap.add((byte) 0x0); // sparse tile does not exist
        } else {
          tilemap.add((byte) 0x1);
          found_tile = true;
        }

        // increment the block indexes to the next offset
        blockIndex = next_block;
        next_block = blockIndex + ENTRY_SIZE;
      }
    }

    return new TileMap(found_tile, clipTiles, tile_location, tilemap);
  }

}
