/*
 * Exercises the tile readers on caches built in a temporary directory: an exploded cache of one
 * file per tile with its super-tile lock files, a compact bundle with a header, an offset and size
 * index and tile data, the stream operations of a file-backed tile, and cloud store reads through
 * a CacheRandomAccessFileFactory. compactCache writes the one bundle that the compact and stream
 * tests share. The cloud test serves a local directory as the object store and then points an
 * exploded reader at it through the factory.
 */
package com.esri.arcgis.discovery.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.oss.OssStandIn;

class CacheTest {
    /**
     * Sixteen bytes, so every full tile read below has length 16.
     */
    private static final byte[] TILE = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path dir;

    @Test
    void explodedTileIsReadAndLockedSuperTileReported() throws Exception {
        // the path's separators and prefixes are hidden strings: a tile is the file <layer><level><hex row><hex col>
        Path tileFile = dir.resolve("L3" + "00000011" + "00000021");
        Files.write(tileFile, TILE);
        ExplodedTileReader reader = new ExplodedTileReader(dir.toString());
        // Row 0x11 and column 0x21 become the eight-digit hex parts 00000011 and 00000021 of the
        // file written above.
        try (Tile tile = reader.readMapTile("L", 3, 0x11, 0x21)) {
            assertArrayEquals(TILE, tile.readAllBytes());
            assertEquals(Files.getLastModifiedTime(tileFile).toMillis(), tile.getLastModifiedDateTime());
        }
        // A tile with no file gives null, not an exception.
        assertNull(reader.readMapTile("L", 3, 0, 0));
        // a super-tile is 4096 / 256 = 16 tiles each way; its lock file (hidden suffix) sits at its first tile
        Files.write(dir.resolve("L3" + "00000010" + "00000020"), new byte[0]);
        // Row 0x1f and column 0x2f fall in the super-tile whose first tile is row 0x10, column
        // 0x20, where the lock file was written; row 0x0f falls in the super-tile at row 0, which
        // has no lock.
        assertTrue(reader.isSuperTileLocked("L", 3, 0x1f, 0x2f));
        assertFalse(reader.isSuperTileLocked("L", 3, 0x0f, 0x2f));
    }

    /** Bundle of super-tile (0,0), level 3: 64-byte header, 128x128 index of offset (40 bits) + size (24 bits), data. */
    private CompactV2TileReaderFileBased compactCache() throws Exception {
        // Tile data starts after the header and the index: 64 + 16384 × 8 = 131136.
        int data = 64 + 128 * 128 * 8;
        ByteBuffer bundle = ByteBuffer.allocate(data + 1 + TILE.length).order(ByteOrder.LITTLE_ENDIAN);
        // The index entry sits at 64 + 8 × (row × 128 + col); its low 40 bits hold the data offset
        // and its high 24 bits hold the size, here offset 131136 and size 1.
        bundle.putLong(64 + 8 * 1, data | 1L << 40); // row 0, col 1: one byte
        // Row 1, column 3 is index slot 131; its 16 bytes start one byte past the first tile.
        bundle.putLong(64 + 8 * (128 + 3), data + 1 | (long) TILE.length << 40); // row 1, col 3
        bundle.position(data);
        bundle.put((byte) 'x').put(TILE);
        // the bundle's name parts are hidden strings: <layer>/<level>/<hex row><hex col>
        Path file = dir.resolve("L/3/00000000");
        Files.createDirectories(file.getParent());
        Files.write(file, bundle.array());
        return new CompactV2TileReaderFileBased(dir.toString());
    }

    @Test
    void compactTileIsReadAndTileMapBuilt() throws Exception {
        CompactV2TileReaderFileBased reader = compactCache();
        try (Tile tile = reader.readMapTile("L", 3, 1, 3)) {
            assertEquals(TILE.length, tile.getContentLength());
            assertArrayEquals(TILE, tile.readAllBytes());
        }
        // Slot (5,5) was left zero, so no tile is found.
        assertNull(reader.readMapTile("L", 3, 5, 5));
        TileMap map = reader.generateTileMap("L", 3, 0, 1, (short) 3, (short) 2);
        assertTrue(map.isValid());
        // Width 3 and height 2 from row 0, column 1 cover (0,1) (0,2) (0,3) (1,1) (1,2) (1,3) in
        // row order; only (0,1) and (1,3) have entries, which gives 1 0 0 0 0 1.
        assertEquals("[1, 0, 0, 0, 0, 1]", map.getData().toString());
    }

    @Test
    void fileBackedTileStreams() throws Exception {
        // Not in try-with-resources, because close is itself under test at the end.
        Tile tile = compactCache().readMapTile("L", 3, 1, 3);
        // Position after each step: the read gives '0' and moves to 1; the skip moves to 5,
        // leaving 16 − 5 = 11; the read gives '5' at 6; the skip of 100 is held to the 10 bytes
        // left; the next read gives −1 at the end.
        assertEquals('0', tile.read());
        assertEquals(4, tile.skip(4));
        assertEquals(11, tile.available());
        assertEquals('5', tile.read());
        assertEquals(10, tile.skip(100));
        assertEquals(-1, tile.read());
        // reset goes back to the first byte, so all 16 bytes are available again.
        tile.reset();
        assertEquals(TILE.length, tile.available());
        assertArrayEquals(TILE, tile.readAllBytes());
        tile.close();
        // Closing the tile closes its file channel too.
        assertFalse(tile.getFileChannel().isOpen());
    }

    @Test
    void cloudObjectRangesLastModifiedAndExistenceAndAnExplodedTileReadFromTheStore() throws Exception {
        byte[] data = new byte[140000];
        // A fixed seed gives the same 140000 bytes on every run; the test reads two ranges far
        // apart in the object.
        new Random(1).nextBytes(data);
        Path object = dir.resolve("oss/bucket/cache/tile.bin");
        Files.createDirectories(object.getParent());
        Files.write(object, data);
        // The tile file sits beside the object, so an exploded reader rooted at /bucket/cache
        // finds it in the store.
        Files.write(object.resolveSibling("L3" + "00000011" + "00000021"), TILE);
        try (OssStandIn store = new OssStandIn(dir.resolve("oss"))) {
            // the regions file's keys and the URL scheme are hidden strings: one key "" names the region and
            // holds its endpoint, which is taken without a scheme
            String endpoint = store.endpoint().substring("http://".length());
            Path regions = dir.resolve("regions.json");
            Files.writeString(regions, "{\"alibaba\":{\"\":[{\"\":\"" + endpoint + "\"}]}}");
            AccessCredentials credentials = new AccessCredentials(AccessCredentials.CredentialType.ACCESS_KEY, "id",
                    "secret", endpoint, regions.toString());
            CacheRandomAccessFileFactory factory = new CacheRandomAccessFileFactory(CacheRandomAccessFileType.ALIBABA_OSS, credentials);
            CacheRandomAccessOSSFile file = (CacheRandomAccessOSSFile) factory.connect("/bucket/cache/tile.bin");
            // The range's end is exclusive: read(10, 20) gives bytes 10 to 19.
            assertArrayEquals(Arrays.copyOfRange(data, 10, 20), file.read(10, 20));
            // Only whole seconds are compared: for example 1234567 ms becomes 1234000.
            assertEquals(Files.getLastModifiedTime(object).toMillis() / 1000 * 1000, file.lastModified());
            assertArrayEquals(Arrays.copyOfRange(data, 135000, 135010), file.read(135000, 135010));
            assertTrue(file.exists());
            assertFalse(((CacheRandomAccessOSSFile) factory.connect("/bucket/cache/none.bin")).exists());
            file.clearCache();

            // The cache directory is an object path, not a local one; once the factory is set,
            // reads go through the store.
            ExplodedTileReader reader = new ExplodedTileReader("/bucket/cache");
            reader.setCacheRandomAccessFileFactory(factory);
            try (Tile tile = reader.readMapTile("L", 3, 0x11, 0x21)) {
                assertArrayEquals(TILE, tile.readAllBytes());
            }
        }
    }
}
