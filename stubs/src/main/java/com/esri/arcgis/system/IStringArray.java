// Stand-in for the engine's string array interface.
package com.esri.arcgis.system;

public interface IStringArray {
	void add(String value);
}
