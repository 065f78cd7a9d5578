// Stand-in for the engine's SOAP message: a name, a namespace and named parameters, as XML <name xmlns="namespace"><parameter>text</parameter>...</name> (the same XML in UTF-8 as its binary form).
package com.esri.arcgis.system;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Message implements IMessage, IPersistStream, IXMLSerializeData {
	private String name;
	private String namespaceURI;
	private final List<String[]> parameters = new ArrayList<String[]>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public void setNamespaceURI(String uri) {
		namespaceURI = uri;
	}

	public IXMLSerializeData getParameters() {
		return this;
	}

	public void addObject(String name, Object value) {
		parameters.add(new String[] { name, String.valueOf(value) });
	}

	public void addBoolean(String name, boolean value) {
		addObject(name, value);
	}

	public void addString(String name, String value) {
		addObject(name, value);
	}

	public int find(String name) {
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.get(i)[0].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public String getString(int index) {
		return parameters.get(index)[1];
	}

	/**
	 * In this stub the stream must be an XMLStream, and only element children of the root become
	 * parameters, each read as its text content.
	 */
	public void readXML(IStream stream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(((XMLStream) stream).xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		name = root.getLocalName();
		namespaceURI = root.getNamespaceURI();
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				addString(child.getLocalName(), child.getTextContent());
			}
		}
	}

	public void writeXML(IStream stream) {
		StringBuilder xml = new StringBuilder("<" + name + (namespaceURI == null ? "" : " xmlns=\"" + namespaceURI + "\"") + ">");
		for (String[] parameter : parameters) {
			xml.append("<" + parameter[0] + ">" + parameter[1].replace("&", "&amp;").replace("<", "&lt;") + "</" + parameter[0] + ">");
		}
		((XMLStream) stream).xml = xml.append("</" + name + ">").toString();
	}

	public void load(IStream stream) throws Exception {
		XMLStream xml = new XMLStream();
		xml.loadFromString(new String(((MemoryBlobStream) stream).data, StandardCharsets.UTF_8));
		readXML(xml);
	}

	/**
	 * In this stub clearDirty is ignored and the stream must be a MemoryBlobStream, whose bytes
	 * become the UTF-8 XML.
	 */
	public void save(IStream stream, int clearDirty) {
		XMLStream xml = new XMLStream();
		writeXML(xml);
		((MemoryBlobStream) stream).data = xml.saveToString().getBytes(StandardCharsets.UTF_8);
	}
}
