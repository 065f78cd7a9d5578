/*
 * Lets any class turn itself into a JSONObject, which JSONObject.write prints in its place.
 */
package com.esri.arcgis.discovery.json;

public interface JSONSerializable {
	JSONObject toJSON();
}
