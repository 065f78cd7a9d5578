package com.esri.arcgis.discovery.servicelib.type;

/** A property of a type's objects: its name and default value. */
public class PropertyInfo {
	public String name;
	public String defaultValue;
}
