// Stand-in for the engine's XML stream: the XML text.
package com.esri.arcgis.system;

public class XMLStream implements IXMLStream, IStream {
	String xml = "";

	public void loadFromString(String xml) {
		this.xml = xml;
	}

	public String saveToString() {
		return xml;
	}
}
