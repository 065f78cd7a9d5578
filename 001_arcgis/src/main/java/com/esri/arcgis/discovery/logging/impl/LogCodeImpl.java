/*
 * Holds a numeric code, a resource-bundle key and optional format arguments, and renders a message
 * by looking up the key and formatting it with MessageFormat. If the lookup or formatting throws,
 * it returns the key, a space and the arguments joined with no separator.
 */
package com.esri.arcgis.discovery.logging.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LogCodeImpl {
	protected String message = null;
	protected Object[] params = null;
	protected int value = 0;
	protected String key = null;

	public LogCodeImpl(int value, String key) {
		this.value = value;
		this.key = key;
	}

	public void params(Object... params) {
		this.params = params;
	}

	public int value() {
		return this.value;
	}

	public String message(ResourceBundle resourceBundle) {
		try {
			this.message = MessageFormat.format(resourceBundle.getString(this.key), this.params);
			return this.message;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder(this.key);
			sb.append(" ");
			if (this.params != null) {
				Object[] paramArray = this.params;
				int length = paramArray.length;

				for (int i = 0; i < length; ++i) {
					Object param = paramArray[i];
					if (param instanceof String) {
						sb.append((String) param);
					} else {
						sb.append(param);
					}
				}
			}

			return sb.toString();
		}
	}
}
