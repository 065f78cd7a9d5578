package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.JSONUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Class to define a tile map: a location together with a list of byte data.
 * Instances are immutable apart from the data list passed in.
 */
public class TileMap implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final boolean valid;
    protected final boolean adjusted;
    protected final Location location;
    protected final List<Byte> data;

    public TileMap(final boolean valid, final boolean adjusted, final Location location, final List<Byte> data) {
        if (location == null) throw new IllegalArgumentException(strings[3]);
        if (data == null || data.isEmpty()) throw new IllegalArgumentException(strings[4]);
        this.valid = valid;
        this.adjusted = adjusted;
        this.location = location;
        this.data = data;
    }

    /** Whether this TileMap is valid. */
    public boolean isValid() {
        return valid;
    }

    /** Whether the location of this TileMap was adjusted. */
    public boolean isAdjusted() {
        return adjusted;
    }

    /** The Location object of this TileMap. */
    public Location getLocation() {
        return location;
    }

    /** Get the list of data represented by this TileMap. */
    public List<Byte> getData() {
        return data;
    }

    /** Construct a string of JSON representing this object. */
    public String toJsonString() {
        final JSONObject jo = new JSONObject();
        jo.put(strings[0], adjusted);
        jo.put(strings[2], location.toJson());
        jo.put(strings[1], JSONUtil.toJsonArray(data));
        return jo.toString();
    }

    private static final String strings[];

    static {
        strings = new String[]{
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
                    key = 60;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 33;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars).intern();
    }
}
