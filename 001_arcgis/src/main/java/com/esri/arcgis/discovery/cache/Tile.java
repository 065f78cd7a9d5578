package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.util.Args;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Class to store a binary object (image file, raster data, vector data) together with its content type and length.
 * This class is <em>not</em> thread-safe.
 */
public class Tile extends InputStream {
    private String contentType = null;
    private byte[] header = new byte[0];
    private InputStream stream = null;
    private FileChannel channel = null;
    private boolean fileBacked = false;
    private long contentLength = 0l;
    private long remaining = 0l;
    private long lastModifiedDateTime = 0l;

    public Tile(final InputStream stream, final String contentType, final long contentLength, final long lastModifiedDateTime) {
        Args.checkForNull(stream, contentType);
        this.stream = stream;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public Tile(final CacheRandomAccessFile file, final String contentType, final long lastModifiedDateTime) {
        Args.checkForNull(file, contentType);
        byte[] bytes = new byte[0];
        try {
            bytes = file.read();
            file.close();
        } catch (IOException ie) {
            throw new RuntimeException(ie);
        }
        stream = new ByteArrayInputStream(bytes);
        this.contentType = contentType;
        contentLength = bytes.length;
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public Tile(final FileChannel file, final long length, final String contentType, final long lastModifiedDateTime) {
        Args.checkForNull(file, contentType);
        channel = file;
        fileBacked = true;
        if (length >= 0) {
            contentLength = length;
            remaining = contentLength; // bytes left to read from the channel
        }
        this.contentType = contentType;
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public Tile(final CacheRandomAccessFile file, final long start, final long length, final String contentType) throws IOException {
        Args.checkForNull(file, contentType);
        byte[] bytes = new byte[0];
        try {
            bytes = file.read(start, start + length);
            file.close();
        } catch (IOException ie) {
            throw new RuntimeException(ie);
        }
        stream = new ByteArrayInputStream(bytes);
        header = Arrays.copyOfRange(bytes, 0, 4);
        contentLength = length;
        this.contentType = contentType;
        lastModifiedDateTime = file.lastModified();
    }

    /**
     * Get last modified date time (number of milliseconds since January 1, 1970, 00:00:00 GMT)
     * of the binary object stored in this Tile object.
     */
    public long getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    /**
     * Set last modified date time (number of milliseconds that have passed
     * since January 1, 1970, 00:00:00 GMT) of the binary object stored in this Tile object.
     */
    public void setLastModifiedDateTime(final long lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    /**
     * Get the content type of the binary object stored in this Tile object.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get the length of the binary object stored in this Tile object.
     */
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public int read() throws IOException {
        if (!fileBacked) {
            return stream.read();
        } else {
            final ByteBuffer one = ByteBuffer.allocate(1);
            if (remaining <= 0l || channel.read(one) <= 0)
                return -1;
            remaining--;
            return one.get(0) & 0xff;
        }
    }

    @Override
    public int read(byte[] b) throws IOException, NullPointerException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] dst, int offset, int length) throws IOException, NullPointerException {
        if (!fileBacked) {
            return stream.read(dst, offset, length);
        } else {
            // detect end of file on file backed tiles
            if (remaining <= length)
                length = (int) remaining;
            long bytesRead = channel.read(new ByteBuffer[]{ByteBuffer.wrap(dst, offset, length)});
            if (offset == 0 && contentType.equalsIgnoreCase(strings[5]))
                // pick the content type from the PNG signature at the start of the data
                if (dst[0] == (byte) 0x89 && dst[1] == (byte) 0x50 && dst[2] == (byte) 0x4e && dst[3] == (byte) 0x47)
                    contentType = strings[4];
                else
                    contentType = strings[3];
            if (bytesRead > 0)
                remaining = remaining - bytesRead;
            return (int) bytesRead > 0 ? (int) bytesRead : -1;
        }
    }

    @Override
    public int available() throws IOException {
        if (!fileBacked) {
            return stream.available();
        } else {
            return (int) remaining;
        }
    }

    @Override
    public void close() throws IOException {
        if (fileBacked) {
            channel.close();
        } else {
            super.close();
            stream.close();
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        if (!fileBacked) {
            stream.mark(readlimit);
        }
    }

    @Override
    public boolean markSupported() {
        return fileBacked ? false : stream.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException {
        if (fileBacked) {
            // back to the tile's start: the bytes read so far before the current position
            channel.position(channel.position() - (contentLength - remaining));
            remaining = contentLength;
        } else
            stream.reset();
    }

    @Override
    public long skip(long bytes) throws IOException {
        if (!fileBacked)
            return stream.skip(bytes);
        else {
            if (bytes > Integer.MAX_VALUE)
                throw new IOException(strings[2]);
            bytes = Math.min(bytes, remaining);
            channel.position(channel.position() + bytes);
            remaining -= bytes;
            return bytes;
        }
    }

    /**
     * If file backed, gets the underlying FileChannel.
     * If not file backed, returns null.
     */
    public FileChannel getFileChannel() {
        return channel;
    }

    /**
     * Calculates and writes the content type of a tile
     * based on the first 4 bytes of the file read.
     */
    public void calculateContentType() {
        if (header[0] == (byte) 0x89 && header[1] == (byte) 0x50 && header[2] == (byte) 0x4e && header[3] == (byte) 0x47)
            contentType = strings[1];
        else
            contentType = strings[0];
    }

    private static final String strings[];

    static {
        strings = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            final int key;
            switch (k % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 88;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars).intern();
    }

}
