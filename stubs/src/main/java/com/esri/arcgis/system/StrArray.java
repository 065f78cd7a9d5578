// Stand-in for the engine's string array.
package com.esri.arcgis.system;

import java.util.ArrayList;
import java.util.List;

public class StrArray implements IStringArray {
	final List<String> values = new ArrayList<String>();

	public void add(String value) {
		values.add(value);
	}

	/**
	 * Joins the values with commas in this stub.
	 */
	public String toString() {
		return String.join(",", values);
	}
}
