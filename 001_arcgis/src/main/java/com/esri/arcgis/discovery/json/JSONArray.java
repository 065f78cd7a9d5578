/*
 * Keeps JSON array values in an ArrayList, parsing them with JSONTokener and wrapping Java values
 * through JSONObject.wrap so that nested maps, collections and arrays become JSONObject and
 * JSONArray. Null is stored as JSONObject.NULL, so opt returning null means only an index out of
 * range. Typed getters throw JSONException on missing or wrong values, opt getters return
 * defaults, and write lays out text with JSONObject's shared helpers.
 */
package com.esri.arcgis.discovery.json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered sequence of values, read from and written as JSON text.
 */
public class JSONArray implements Iterable<Object> {
	private final List<Object> list = new ArrayList<Object>();

	public JSONArray() {
	}

	public JSONArray(String source) {
		this(new JSONTokener(source));
	}

	public JSONArray(JSONTokener x) {
		// The first non-blank char must open the array; "[]" and "[ ]" return empty at the next
		// check.
		if (x.nextClean() != '[') {
			throw x.syntaxError("A JSONArray text must start with '['");
		}
		if (x.nextClean() == ']') {
			return;
		}
		// Puts the peeked char back so nextValue reads the first value whole.
		x.back();
		while (true) {
			list.add(x.nextValue());
			char c = x.nextClean();
			if (c == ']') {
				return;
			}
			// Semicolons are accepted as separators as well as commas; a trailing comma, as in
			// [1,], makes the next nextValue fail with Missing value.
			if (c != ',' && c != ';') {
				throw x.syntaxError("Expected a ',' or ']'");
			}
		}
	}

	public JSONArray(Collection<?> values) {
		if (values != null) {
			for (Object value : values) {
				put(value);
			}
		}
	}

	/** Builds an array from a Java array or a collection. */
	public JSONArray(Object array) {
		// Anything that is neither a Collection nor an array makes Array.getLength throw
		// IllegalArgumentException.
		if (array instanceof Collection) {
			for (Object value : (Collection<?>) array) {
				put(value);
			}
		} else {
			for (int i = 0; i < Array.getLength(array); i++) {
				put(Array.get(array, i));
			}
		}
	}

	/**
	 * Turns stored values back into plain Java: nested objects become maps, nested arrays become
	 * lists, and NULL becomes null; used by toList and JSONObject.toMap.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).toMap();
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).toList();
		}
		return JSONObject.NULL.equals(value) ? null : value;
	}

	public JSONArray put(Object value) {
		list.add(JSONObject.wrap(value));
		return this;
	}

	public JSONArray put(int value) {
		return put(Integer.valueOf(value));
	}

	public JSONArray put(long value) {
		return put(Long.valueOf(value));
	}

	public JSONArray put(boolean value) {
		return put(Boolean.valueOf(value));
	}

	/**
	 * Pads with NULL up to the index, so put(3, x) on an empty array gives [null,null,null,x].
	 */
	public JSONArray put(int index, Object value) {
		if (index < 0) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		while (index >= list.size()) {
			list.add(JSONObject.NULL);
		}
		list.set(index, JSONObject.wrap(value));
		return this;
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public Object remove(int index) {
		return index >= 0 && index < list.size() ? list.remove(index) : null;
	}

	public int length() {
		return list.size();
	}

	public Iterator<Object> iterator() {
		return list.iterator();
	}

	public Object opt(int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/**
	 * A stored NULL is returned here, not treated as missing, since opt gives null only for a bad
	 * index.
	 */
	public Object get(int index) {
		Object value = opt(index);
		if (value == null) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		return value;
	}

	public boolean isNull(int index) {
		return JSONObject.NULL.equals(opt(index));
	}

	public String getString(int index) {
		return get(index).toString();
	}

	public String optString(int index) {
		return optString(index, "");
	}

	public String optString(int index, String defaultValue) {
		Object value = opt(index);
		// Both a missing index and a stored JSON null give the default.
		return value == null || JSONObject.NULL.equals(value) ? defaultValue : value.toString();
	}

	public boolean getBoolean(int index) {
		Boolean value = JSONObject.toBoolean(get(index));
		if (value == null) {
			throw new JSONException("JSONArray[" + index + "] is not a boolean.");
		}
		return value;
	}

	/**
	 * Strings that parse as numbers are accepted; "3.9" gives 3 because toNumber goes through
	 * Double and intValue truncates.
	 */
	public int getInt(int index) {
		return JSONObject.toNumber(get(index), index).intValue();
	}

	public int optInt(int index) {
		return optInt(index, 0);
	}

	/**
	 * Missing or non-numeric entries give the default instead of throwing.
	 */
	public int optInt(int index, int defaultValue) {
		try {
			return getInt(index);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	public long getLong(int index) {
		return JSONObject.toNumber(get(index), index).longValue();
	}

	public double getDouble(int index) {
		return JSONObject.toNumber(get(index), index).doubleValue();
	}

	public JSONObject getJSONObject(int index) {
		Object value = get(index);
		if (!(value instanceof JSONObject)) {
			throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
		}
		return (JSONObject) value;
	}

	public JSONObject optJSONObject(int index) {
		Object value = opt(index);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray getJSONArray(int index) {
		Object value = get(index);
		if (!(value instanceof JSONArray)) {
			throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
		}
		return (JSONArray) value;
	}

	public JSONArray optJSONArray(int index) {
		Object value = opt(index);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	/**
	 * Builds a new list on each call, converted deeply through unwrap.
	 */
	public List<Object> toList() {
		List<Object> result = new ArrayList<Object>();
		for (Object value : list) {
			result.add(unwrap(value));
		}
		return result;
	}

	/**
	 * indent is the number of spaces per level; with 0, newline adds nothing and the output is
	 * compact, e.g. [1,2].
	 */
	void write(StringBuilder sb, int indent, int level) {
		sb.append('[');
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			JSONObject.newline(sb, indent, level + 1);
			JSONObject.write(sb, list.get(i), indent, level + 1);
		}
		// An empty array prints as [] with no line break inside.
		if (!list.isEmpty()) {
			JSONObject.newline(sb, indent, level);
		}
		sb.append(']');
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * toString(2) on [1] gives "[\n  1\n]": a break plus two spaces before the element and a bare
	 * break before the bracket.
	 */
	public String toString(int indentFactor) {
		StringBuilder sb = new StringBuilder();
		write(sb, indentFactor, 0);
		return sb.toString();
	}
}
