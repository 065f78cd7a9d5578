/*
 * Keeps name/value pairs in a LinkedHashMap, so keys iterate and print in insertion order. Values
 * enter through put, which wraps maps, collections and arrays into JSONObject and JSONArray. The
 * parser reads text with JSONTokener, and both container classes share the static helpers here for
 * conversion (wrap, stringToValue, toBoolean, toNumber) and for writing text (quote, write,
 * newline). JSON null is the NULL sentinel, so a null from opt always means an absent key.
 */
package com.esri.arcgis.discovery.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An unordered collection of name/value pairs, read from and written as JSON text.
 */
public class JSONObject {
	public static int opaqueFlag;
	public static int b;

	/**
	 * Stands for JSON null inside containers; equals is true for Java null as well, so
	 * NULL.equals(x) tests for both, and it prints as null.
	 */
	public static final Object NULL = new Object() {
		@Override
		public boolean equals(Object o) {
			return o == null || o == this;
		}

		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public String toString() {
			return "null";
		}
	};

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject() {
	}

	public JSONObject(String source) {
		this(new JSONTokener(source));
	}

	public JSONObject(JSONTokener x) {
		// Unlike the JSONArray parser, the loop checks for end of input (char 0) before each key,
		// so "{" alone fails with must end with '}'.
		if (x.nextClean() != '{') {
			throw x.syntaxError("A JSONObject text must begin with '{'");
		}
		while (true) {
			char c = x.nextClean();
			if (c == 0) {
				throw x.syntaxError("A JSONObject text must end with '}'");
			}
			if (c == '}') {
				return;
			}
			x.back();
			// The key is read as any value and turned into text, so unquoted keys such as {a:1}
			// work and {1:2} gets the key "1".
			String key = x.nextValue().toString();
			if (x.nextClean() != ':') {
				throw x.syntaxError("Expected a ':' after a key");
			}
			// nextValue never returns null, so nothing is dropped here; a later duplicate key
			// replaces the earlier value but keeps the first position in the LinkedHashMap.
			putOpt(key, x.nextValue());
			c = x.nextClean();
			if (c == '}') {
				return;
			}
			if (c != ',' && c != ';') {
				throw x.syntaxError("Expected a ',' or '}'");
			}
		}
	}

	/**
	 * Keys become text through String.valueOf, so a null key becomes "null", and entries with null
	 * values are left out.
	 */
	public JSONObject(Map<?, ?> values) {
		if (values != null) {
			for (Map.Entry<?, ?> e : values.entrySet()) {
				putOpt(String.valueOf(e.getKey()), e.getValue());
			}
		}
	}

	/** Copies the named public fields of a bean. */
	public JSONObject(Object bean, String[] names) {
		for (String name : names) {
			try {
				// Fields that are missing, not public or unreadable are skipped by the empty
				// catch; a null bean also yields an empty object, because its NullPointerException
				// is caught.
				putOpt(name, bean.getClass().getField(name).get(bean));
			} catch (Exception ignore) {
			}
		}
	}

	/** Copies the named entries of another object. */
	public JSONObject(JSONObject jo, String[] names) {
		// Names absent from jo give null from opt and are left out by putOpt, while a stored NULL
		// is copied.
		for (String name : names) {
			putOpt(name, jo.opt(name));
		}
	}

	/**
	 * Null becomes NULL, and maps, collections and arrays are rebuilt element by element as new
	 * containers; anything else, including JSONObject and JSONArray themselves, is stored as is.
	 */
	static Object wrap(Object value) {
		if (value == null) {
			return NULL;
		}
		if (value instanceof Map) {
			return new JSONObject((Map<?, ?>) value);
		}
		if (value instanceof Collection || value.getClass().isArray()) {
			return new JSONArray(value);
		}
		return value;
	}

	/**
	 * Handles unquoted tokens: true/false/null in any case, integers as Integer when they fit and
	 * Long otherwise, decimals or exponents as Double, and unparseable text as itself. For example
	 * "12" gives Integer 12, "3000000000" Long, "1e3" Double 1000.0 and "-x" the string "-x".
	 * Callers pass non-empty text, since charAt(0) would throw on an empty string.
	 */
	static Object stringToValue(String s) {
		if (s.equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		}
		if (s.equalsIgnoreCase("false")) {
			return Boolean.FALSE;
		}
		if (s.equalsIgnoreCase("null")) {
			return NULL;
		}
		char first = s.charAt(0);
		if ((first >= '0' && first <= '9') || first == '-') {
			try {
				if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
					long l = Long.parseLong(s);
					// The cast round trip holds only for values inside int range, which are kept
					// as Integer.
					return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
				}
				return Double.valueOf(s);
			} catch (NumberFormatException ignore) {
			}
		}
		return s;
	}

	/**
	 * A null value removes the key instead of storing JSON null; pass NULL to store null
	 * explicitly.
	 */
	public JSONObject put(String key, Object value) {
		if (key == null) {
			throw new JSONException("Null key.");
		}
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, wrap(value));
		}
		return this;
	}

	public JSONObject put(String key, boolean value) {
		return put(key, Boolean.valueOf(value));
	}

	public JSONObject put(String key, int value) {
		return put(key, Integer.valueOf(value));
	}

	public JSONObject put(String key, long value) {
		return put(key, Long.valueOf(value));
	}

	public JSONObject put(String key, double value) {
		return put(key, Double.valueOf(value));
	}

	/**
	 * Ignores a null key or value rather than throwing or removing.
	 */
	public JSONObject putOpt(String key, Object value) {
		if (key != null && value != null) {
			put(key, value);
		}
		return this;
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public boolean isNull(String key) {
		return NULL.equals(opt(key));
	}

	public int length() {
		return map.size();
	}

	public Iterator<String> keys() {
		return map.keySet().iterator();
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	/**
	 * Returns null, not an empty array, when there are no keys.
	 */
	public JSONArray names() {
		return map.isEmpty() ? null : new JSONArray(map.keySet());
	}

	public Object opt(String key) {
		return key == null ? null : map.get(key);
	}

	/**
	 * A key mapped to NULL counts as found; only absent keys throw.
	 */
	public Object get(String key) {
		Object value = opt(key);
		if (value == null) {
			throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		}
		return value;
	}

	public String getString(String key) {
		return get(key).toString();
	}

	public String optString(String key) {
		return optString(key, "");
	}

	public String optString(String key, String defaultValue) {
		Object value = opt(key);
		// Both an absent key and a stored JSON null give the default.
		return value == null || NULL.equals(value) ? defaultValue : value.toString();
	}

	public boolean getBoolean(String key) {
		Boolean value = toBoolean(get(key));
		if (value == null) {
			throw new JSONException("JSONObject[" + quote(key) + "] is not a Boolean.");
		}
		return value;
	}

	public boolean optBoolean(String key) {
		return optBoolean(key, false);
	}

	/**
	 * Accepts Boolean values and the strings true/false in any case; anything else, numbers
	 * included, gives the default.
	 */
	public boolean optBoolean(String key, boolean defaultValue) {
		Boolean value = toBoolean(opt(key));
		return value == null ? defaultValue : value;
	}

	public double getDouble(String key) {
		return toNumber(get(key), key).doubleValue();
	}

	public int getInt(String key) {
		return toNumber(get(key), key).intValue();
	}

	public int optInt(String key) {
		return optInt(key, 0);
	}

	/**
	 * Missing keys and non-numeric values give the default; a value such as "12.7" gives 12.
	 */
	public int optInt(String key, int defaultValue) {
		try {
			return getInt(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	public long getLong(String key) {
		return toNumber(get(key), key).longValue();
	}

	public long optLong(String key) {
		return optLong(key, 0);
	}

	public long optLong(String key, long defaultValue) {
		try {
			return getLong(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (!(value instanceof JSONObject)) {
			throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
		}
		return (JSONObject) value;
	}

	public JSONObject optJSONObject(String key) {
		Object value = opt(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (!(value instanceof JSONArray)) {
			throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
		}
		return (JSONArray) value;
	}

	public JSONArray optJSONArray(String key) {
		Object value = opt(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			result.put(e.getKey(), JSONArray.unwrap(e.getValue()));
		}
		return result;
	}

	/**
	 * Strings other than true or false, in any case, give null, so callers can choose to throw or
	 * to use a default.
	 */
	static Boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String && (((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("false"))) {
			return Boolean.valueOf((String) value);
		}
		return null;
	}

	/**
	 * Non-numbers are parsed from their text as Double, so "7" becomes 7.0; text that
	 * Double.valueOf rejects, including the sentinel's "null", throws JSONException naming the key
	 * or index.
	 */
	static Number toNumber(Object value, Object key) {
		if (value instanceof Number) {
			return (Number) value;
		}
		try {
			return Double.valueOf(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSON[" + key + "] is not a number.");
		}
	}

	public static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\t': sb.append("\\t"); break;
			case '\n': sb.append("\\n"); break;
			case '\f': sb.append("\\f"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < ' ' || (c >= '\u2028' && c <= '\u2029')) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * Dispatches on the value's type: numbers, booleans and NULL print bare, JSONSerializable
	 * values print as the object their toJSON returns, enums print as their quoted name, and any
	 * other object prints as its quoted toString.
	 */
	static void write(StringBuilder sb, Object value, int indent, int level) {
		if (value instanceof JSONObject) {
			((JSONObject) value).write(sb, indent, level);
		} else if (value instanceof JSONArray) {
			((JSONArray) value).write(sb, indent, level);
		} else if (value instanceof Number || value instanceof Boolean || NULL.equals(value)) {
			String text = String.valueOf(value);
			// Infinite doubles and NaN are written as null, since JSON has no literal for them.
			sb.append(value instanceof Double && ((Double) value).isInfinite() || "NaN".equals(text) ? "null" : text);
		} else if (value instanceof JSONSerializable) {
			((JSONSerializable) value).toJSON().write(sb, indent, level);
		} else if (value instanceof Enum) {
			sb.append(quote(((Enum<?>) value).name()));
		} else {
			sb.append(quote(value.toString()));
		}
	}

	/**
	 * Does nothing for compact output; otherwise it breaks the line and indents indent*level
	 * spaces, so indent 2 at level 3 gives 6 spaces.
	 */
	static void newline(StringBuilder sb, int indent, int level) {
		if (indent > 0) {
			sb.append('\n');
			for (int i = 0; i < indent * level; i++) {
				sb.append(' ');
			}
		}
	}

	void write(StringBuilder sb, int indent, int level) {
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			newline(sb, indent, level + 1);
			// A space follows the colon only in indented output.
			sb.append(quote(e.getKey())).append(indent > 0 ? ": " : ":");
			write(sb, e.getValue(), indent, level + 1);
		}
		// first is still true only for an empty object, which prints as {} with no line break.
		if (!first) {
			newline(sb, indent, level);
		}
		sb.append('}');
	}

	@Override
	public String toString() {
		return toString(0);
	}

	public String toString(int indentFactor) {
		StringBuilder sb = new StringBuilder();
		write(sb, indentFactor, 0);
		return sb.toString();
	}
}
