package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import org.w3c.dom.Element;

/** An extension type of a service type, read from its definition, which names the service type. */
public class ExtensionTypeInfo extends TypeInfo {
	private final String parentServiceType;

	public ExtensionTypeInfo(Element definition) throws Exception {
		super(definition.getTagName(), definition);
		parentServiceType = XMLUtil.getTextContentOfChildElement(definition, TAG_PARENT_SERVICE_TYPE, false);
	}

	public String getParentServiceType() {
		return parentServiceType;
	}
}
