package com.esri.arcgis.discovery.admin.dataspace;

/** The elements of a dataspace's XML: the items, and each item. */
public enum XmlNode {
	ITEMS("items"), ITEM("item");

	private final String name;

	XmlNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
