package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;

/**
 * Class to explicitly define a location with left and top offset as well as a width and height.
 * Instances are immutable.
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final long left;
    protected final long top;
    protected final short width;
    protected final short height;

    public Location(final long left, final long top, final short width, final short height) {
        if (left < 0) throw new IllegalArgumentException(strings[0]);
        if (top < 0) throw new IllegalArgumentException(strings[2]);
        if (width < 1) throw new IllegalArgumentException(strings[1]);
        if (height < 1) throw new IllegalArgumentException(strings[3]);
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /** Get left offset of this location. */
    public long getLeft() {
        return left;
    }

    /** Get width of this location. */
    public short getWidth() {
        return width;
    }

    /** Get top offset of this location. */
    public long getTop() {
        return top;
    }

    /** Get height of this location. */
    public short getHeight() {
        return height;
    }

    /** Get JSON of this location. */
    public JSONObject toJson() {
        final JSONObject jo = new JSONObject();
        jo.put(strings[7], left);
        jo.put(strings[4], top);
        jo.put(strings[6], width);
        jo.put(strings[5], height);
        return jo;
    }

    private static final String strings[];

    static {
        strings = new String[]{
                decode(""),
                decode(""),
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
                    key = 49;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 47;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars).intern();
    }
}
