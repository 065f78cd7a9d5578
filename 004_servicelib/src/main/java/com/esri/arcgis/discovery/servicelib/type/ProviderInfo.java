package com.esri.arcgis.discovery.servicelib.type;

import java.util.Map;

import org.w3c.dom.Element;

/** A provider, read from its definition: the definition's name is the provider's type, its properties the provider's. */
public class ProviderInfo extends TypeInfo {
	public ProviderInfo(Element definition) throws Exception {
		super(definition.getTagName(), definition);
	}

	public String getProviderType() {
		return getName();
	}

	public Map<String, String> getProperties() {
		return getAllTypeProperties();
	}
}
