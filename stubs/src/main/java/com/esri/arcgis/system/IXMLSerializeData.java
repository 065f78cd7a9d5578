// Stand-in for the engine's interface of a message's named parameters.
package com.esri.arcgis.system;

public interface IXMLSerializeData {
	void addObject(String name, Object value);

	void addBoolean(String name, boolean value);

	void addString(String name, String value);

	int find(String name);

	String getString(int index);
}
