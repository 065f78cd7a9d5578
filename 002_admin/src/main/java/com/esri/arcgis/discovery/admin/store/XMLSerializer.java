/*
 * Converts a DOM element into the JSON text that a Folder or a Service is built from, through one
 * recursive walk over child elements.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads folders and services from their XML form: each child element a property, nested elements objects. */
public class XMLSerializer {
	public static Folder xmlToFolder(Element element) {
		return new Folder(toJSON(element).toString());
	}

	public static Service xmlToService(Element element) {
		return new Service(toJSON(element).toString());
	}

	private static JSONObject toJSON(Element element) {
		JSONObject json = new JSONObject();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element child = (Element) n;
				boolean nested = false;
				// A child counts as nested when any of its own children is an element; text alone
				// leaves it a plain string.
				for (Node c = child.getFirstChild(); c != null; c = c.getNextSibling()) {
					nested |= c instanceof Element;
				}
				// Example: <s><name>x</name><p><k>v</k></p></s> gives {name: "x", p: {k: "v"}}.
				// Element attributes are not read, and the text of a nested child is dropped.
				json.put(child.getTagName(), nested ? toJSON(child) : child.getTextContent());
			}
		}
		return json;
	}
}
