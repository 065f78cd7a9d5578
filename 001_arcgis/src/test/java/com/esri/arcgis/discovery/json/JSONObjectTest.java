/*
 * Exercises the JSON classes on a nested document: typed getters, null entries, escapes, and longs
 * beyond int range. It also covers opt-getters that fall back instead of throwing, a
 * pretty-printed round trip that must reproduce the compact text, and conversion to Java maps and
 * lists. A JSONException is expected for each missing key, wrong type and malformed input.
 */
package com.esri.arcgis.discovery.json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONObjectTest {
    @Test
    void parsesWritesAndReadsBackNestedValues() {
        // 12345678901 exceeds the int range, so it must come back as a long, and "x\\n" in the
        // Java source is the JSON escape for a newline.
        JSONObject json = new JSONObject("{\"a\": 1, \"b\": [true, \"x\\n\", 2.5, null], \"c\": {\"d\": 12345678901}}");
        assertEquals(1, json.getInt("a"));
        assertEquals("x\n", json.getJSONArray("b").getString(1));
        assertTrue(json.getJSONArray("b").isNull(3));
        assertEquals(12345678901L, json.getJSONObject("c").getLong("d"));
        // optString gives the empty string for an absent key, and optJSONObject gives null for a
        // value of another type.
        assertEquals("", json.optString("missing"));
        assertNull(json.optJSONObject("a"));

        // toString(2) indents by two, and parsing that text back must give the same compact form
        // as the original.
        JSONObject back = new JSONObject(json.toString(2));
        assertEquals(json.toString(), back.toString());
        assertEquals(Map.of("d", 12345678901L), back.getJSONObject("c").toMap());
        assertEquals(List.of("p", "q"), new JSONArray(List.of("p", "q")).toList());
    }

    @Test
    void reportsWhatIsMissingOrMistyped() {
        JSONObject json = new JSONObject("{\"s\": \"text\"}");
        assertThrows(JSONException.class, () -> json.getString("nope"));
        assertThrows(JSONException.class, () -> json.getInt("s"));
        assertThrows(JSONException.class, () -> json.getJSONObject("s"));
        // The colon between key and value is missing.
        assertThrows(JSONException.class, () -> new JSONObject("{\"a\" 1}"));
        // The array is never closed.
        assertThrows(JSONException.class, () -> new JSONArray("[1, 2"));
    }
}
