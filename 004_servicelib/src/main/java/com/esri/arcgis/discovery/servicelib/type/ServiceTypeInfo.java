package com.esri.arcgis.discovery.servicelib.type;

import org.w3c.dom.Element;

/** A service type, read from its definition. */
public class ServiceTypeInfo extends TypeInfo {
	public ServiceTypeInfo(Element definition) throws Exception {
		super(definition.getTagName(), definition);
	}
}
