/*
 * Walks a string by index, handing JSONObject and JSONArray one char or one value at a time; they
 * call back to reread a char they peeked at. End of input reads as char 0 while the index keeps
 * growing, and callers treat that as the end.
 */
package com.esri.arcgis.discovery.json;

/**
 * Reads JSON values from text.
 */
public class JSONTokener {
	private final String source;
	private int index;

	public JSONTokener(String source) {
		this.source = source;
	}

	public char next() {
		// The index advances even past the end, so one back undoes exactly one over-read.
		char c = index < source.length() ? source.charAt(index) : 0;
		index++;
		return c;
	}

	public void back() {
		if (index > 0) {
			index--;
		}
	}

	public char nextClean() {
		char c;
		do {
			c = next();
		} while (c != 0 && c <= ' ');
		return c;
	}

	public String nextString(char quote) {
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = next();
			// A string may not span lines.
			if (c == 0 || c == '\n' || c == '\r') {
				throw syntaxError("Unterminated string");
			}
			if (c == quote) {
				return sb.toString();
			}
			if (c == '\\') {
				c = next();
				switch (c) {
				case 'b': sb.append('\b'); break;
				case 't': sb.append('\t'); break;
				case 'n': sb.append('\n'); break;
				case 'f': sb.append('\f'); break;
				case 'r': sb.append('\r'); break;
				case 'u':
					if (index + 4 > source.length()) {
						throw syntaxError("Illegal escape");
					}
					sb.append((char) Integer.parseInt(source.substring(index, index + 4), 16));
					index += 4;
					break;
				// Any other escaped char, such as \" or \/, stands for itself.
				default: sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
	}

	public Object nextValue() {
		char c = nextClean();
		switch (c) {
		case '"':
		case '\'':
			return nextString(c);
		case '{':
			back();
			return new JSONObject(this);
		case '[':
			back();
			return new JSONArray(this);
		default:
		}
		StringBuilder sb = new StringBuilder();
		// An unquoted token runs until a control char or one of these delimiters; the stop char is
		// put back for the caller.
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
			sb.append(c);
			c = next();
		}
		back();
		String text = sb.toString().trim();
		if (text.isEmpty()) {
			throw syntaxError("Missing value");
		}
		return JSONObject.stringToValue(text);
	}

	public JSONException syntaxError(String message) {
		// The reported position is the index just after the char that failed.
		return new JSONException(message + " at " + index);
	}
}
