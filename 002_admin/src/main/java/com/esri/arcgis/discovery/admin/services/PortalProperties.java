/*
 * Wraps a JSON object that holds portal settings. Each constructor builds the object through the
 * matching superclass constructor. It then writes false under a key from the lookup table when a
 * looked-up key is missing, so a flag is present by default. getFirstItemId reads an id from the
 * first entry of an item array, and returns an empty string when the array key is absent or the
 * array is empty.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;

import java.util.Map;

public class PortalProperties extends JSONObject {
    public static final String PORTAL_PROPERTIES = "";
    public static final String IS_HOSTED = "";
    public static final String PORTAL_ITEMS;
    public static final String ITEM_ID;
    public static final String ITEM_URL;
    public static final String ITEM_TYPE;
    /**
     * Keys read by position; the static block fills this table, and class initialization finishes
     * before any constructor or getFirstItemId can index it.
     */
    private static final String[] lookupStrings;

    public PortalProperties() {
        if (!this.has(lookupStrings[8])) {
            this.put(lookupStrings[9], false);
        }
    }

    public PortalProperties(JSONTokener x) throws JSONException {
        super(x);
        if (!this.has(lookupStrings[1])) {
            this.put(lookupStrings[0], false);
        }
    }

    public PortalProperties(String string) throws JSONException {
        super(string);
        if (!this.has(lookupStrings[14])) {
            this.put(lookupStrings[13], false);
        }
    }

    public PortalProperties(Map map) {
        super(map);
        if (!this.has(lookupStrings[3])) {
            this.put(lookupStrings[2], false);
        }
    }

    public PortalProperties(Object object, String[] names) {
        super(object, names);
        if (!this.has(lookupStrings[6])) {
            this.put(lookupStrings[7], false);
        }
    }

    public PortalProperties(JSONObject jo, String[] names) throws JSONException {
        super(jo, names);
        if (!this.has(lookupStrings[4])) {
            this.put(lookupStrings[5], false);
        }
    }

    public String getFirstItemId() {
        if (!this.has(lookupStrings[11])) {
            return "";
        } else {
            // The array is fetched only after the presence check on a key from the table, so a
            // missing array gives an empty string rather than a lookup failure.
            JSONArray itemsArray = this.getJSONArray(lookupStrings[10]);
            if (itemsArray.length() < 1) {
                return "";
            } else {
                JSONObject itemObj = itemsArray.getJSONObject(0);
                // Only index 0 is read, and getString runs with no has check, unlike the array
                // lookup above.
                return itemObj.getString(lookupStrings[12]);
            }
        }
    }

    static {
        PORTAL_ITEMS = "";
        ITEM_ID = "";
        ITEM_URL = "";
        ITEM_TYPE = "";
        lookupStrings = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    }
}
