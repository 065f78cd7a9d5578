package com.esri.arcgis.discovery.util;

/** Builds an XPath expression: element steps, optionally followed by a filter. */
public class XPathQueryBuilder {
	public enum XPathQuerySearchType {
		CURRENT_CONTEXT, ANY_DEPTH
	}

	private final StringBuilder xpath;
	private boolean first = true;

	public XPathQueryBuilder(XPathQuerySearchType searchType) {
		xpath = new StringBuilder(searchType == XPathQuerySearchType.ANY_DEPTH ? "//" : "./");
	}

	public void addElement(String name) {
		if (!first) {
			xpath.append('/');
		}
		xpath.append(name);
		first = false;
	}

	public void openFilter() {
		xpath.append('[');
	}

	/** Adds the condition {@code name operator 'value'}, e.g. ("a", "=", "b") gives a='b'. */
	public void addFilter(String name, String operator, String value) {
		xpath.append(name).append(operator).append('\'').append(value).append('\'');
	}

	public void closeFilter() {
		xpath.append(']');
	}

	public String toXPath() {
		return xpath.toString();
	}
}
