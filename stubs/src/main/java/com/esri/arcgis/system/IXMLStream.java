// Stand-in for the engine's XML stream interface.
package com.esri.arcgis.system;

public interface IXMLStream {
	void loadFromString(String xml);

	String saveToString();
}
