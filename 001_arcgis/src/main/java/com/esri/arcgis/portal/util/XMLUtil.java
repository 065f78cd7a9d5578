package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.Args;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A collection of utilities for working with XML and W3C DOM documents.
 */
public class XMLUtil {

    /**
     * Instantiates a new XML document from the specified XML string.
     *
     * @param xmlData the string representation of the XML document
     * @return a new document object
     * @throws Exception is thrown  if any errors occur in constructing the document.
     */
    public static Document createXMLDocumentFromString(String xmlData) throws Exception {
        Args.checkForNull(xmlData);
        StringReader reader = new StringReader(xmlData);
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(docBuilderFactory);
            return docBuilderFactory.newDocumentBuilder().parse(new InputSource(reader));
        } finally {
            reader.close();
        }
    }

    /**
     * Instantiates a new XML document with no child nodes other than an
     * optionally specified document root element.
     *
     * @param rootElemName the name for the optional root element.   If it is <tt>null</tt> a root element will not be appended.
     * @return a new document object
     * @throws Exception thrown if any errors occur in constructing the document
     */
    public static Document createNewXMLDocument(String rootElemName) throws Exception {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setIgnoringElementContentWhitespace(true);
        
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document xmlDoc = docBuilder.newDocument();

        if (rootElemName != null) {

            Element rootElement = xmlDoc.createElement(rootElemName);
            xmlDoc.appendChild(rootElement);
        }
        return xmlDoc;
    }

    /**
     * Reads in and instantiates a new XML document from the specified local file
     * path.
     *
     * @param filename the local file path of the xml file
     * @return a new document object or <tt>null</tt> if the file does not exist
     * @throws Exception thrown if any errors occur opening or reading the file
     */
    public static Document openXMLDocument(String filename) throws Exception {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filename);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(docBuilderFactory);
            Document xmlDoc = docBuilderFactory.newDocumentBuilder().parse(fin);
            return xmlDoc;
        } catch (FileNotFoundException ffe) {
            return null;
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (FileNotFoundException ffe) {
                throw ffe;
            }
        }
    }
 
    /**
     * Instantiates a new XML document from the specified <tt>InputStream</tt>.
     *
     * @param inStream InputStream containing the XML document
     * @return the constructed document
     * @throws Exception thrown if any errors occur from reading the document
     */
    public static Document openXMLDocument(InputStream inStream) throws Exception {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setIgnoringElementContentWhitespace(true);
        disableExternalEntities(docBuilderFactory);
        Document xmlDoc = docBuilderFactory.newDocumentBuilder().parse(inStream);

        return xmlDoc;
    }

    // Keeps parsed input from pulling in external entities or DTDs.
    private static void disableExternalEntities(DocumentBuilderFactory docBuilderFactory) {
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features; its defaults stay in place
        }
    }
    
    /**
     * Returns the text content of the first child element found with the
     * specified case-sensitive name of the specified parent node.
     *
     * @param parentNode the parent <tt>Node</tt>
     * @param elementName the name of the child element containing the text content
     * to be returned
     * @param bAnyDepth specifies whether to search for an instance of the child
     * element at any depth below the specified parent node.  If <tt>false</tt>,
     * only the immediate childen of the parent node will be searched
     * @return the text content node value
     */
    public static String getTextContentOfChildElement(Node parentNode, String elementName, boolean bAnyDepth) {
        return getTextContentOfChildElement(parentNode, elementName, bAnyDepth, true);
    }
    
    /**
     * Returns the text content of the first child element found with the
     * specified case-sensitive name of the specified parent node.
     *
     * @param parentNode the parent <tt>Node</tt>
     * @param elementName the name of the child element containing the text content
     * to be returned
     * @param bAnyDepth specifies whether to search for an instance of the child
     * element at any depth below the specified parent node.  If <tt>false</tt>,
     * only the immediate childen of the parent node will be searched
     * @param returnEmptyAsNull if <tt>true</tt> an empty child element will return null, 
     * if <tt>false</tt> it will return the empty string
     * @return the text content node value
     */
    public static String getTextContentOfChildElement(Node parentNode, String elementName, boolean bAnyDepth, boolean returnEmptyAsNull) {
		try {
            XPath xpf = XPathFactory.newInstance().newXPath();
            String expression = null;
            String result = null;

            if (bAnyDepth) {
                /*
                 * search for a child element at any depth below the specified
                 * node
                 */
                expression = xpathAndTransformStrings[3] + elementName + xpathAndTransformStrings[4];
            } else {
                /*
                 * search only among the immediate child nodes of the specified node
                 */
                expression = xpathAndTransformStrings[1] + elementName + xpathAndTransformStrings[2];
            }
            try {
                result = (String) xpf.evaluate(expression, parentNode, XPathConstants.STRING);
				if (result == null) {
					return null;
				}
				if (returnEmptyAsNull) {
					if (result.equals("")) { // note that result is never null at this point
						return null;
					}
				}  
				return result;
			} catch (Exception e) {
				return null;
			}
		}
        catch (Exception e) {
            throw e;
        }
    }
    
	public static List<String> getTextContentOfChildElements(Element parentElement, String elementName) {
        String expression = xpathAndTransformStrings[0] + elementName;

        NodeList childNodes;
		try {
            XPath xpf = XPathFactory.newInstance().newXPath();
			childNodes = (NodeList) xpf.evaluate(expression, parentElement, XPathConstants.NODESET);
        }
      	catch (Exception e) {
			return Collections.emptyList();
		}

        final int numChildNodes = childNodes.getLength();
        if (numChildNodes == 0) {
            return Collections.emptyList();
        }

		List<String> stringList = new LinkedList<String>();
        int i = 0;
        do {
            Node childNode = childNodes.item(i);
			stringList.add(childNode.getTextContent());				
            ++i;
        } while (i < numChildNodes);
		return stringList;
	}
	
    /**
     * Finds a particular child element within an element.
     * 
     * @param parentElement the element from which the targeted sub-element will be extracted
     * @param elementName the name of the child element to return from within the sub-element
     * @param anyDepth if <tt>true</tt>, the child element is searched for at any depth below the parent element
     * @return the target sub-element or <tt>null</tt> if not found
     */    
    public static Element getChildElement(Element parentElement, String elementName, boolean anyDepth) {
        String expression = null;
            
        if (anyDepth) {
            expression = xpathAndTransformStrings[6] + elementName;
        } else {
            expression = xpathAndTransformStrings[5] + elementName;
        }
        
        Object oResult = null;
        try { 
            XPath xpf = XPathFactory.newInstance().newXPath();
            oResult = xpf.evaluate(expression, parentElement, XPathConstants.NODE);
        } catch (Exception e) {
			// do NOT rethrow
            return null;
        }
        
        if (oResult != null) {
            return (Element)oResult;
        } else {
            return null;
        }
    }

	 public static List<Element> getChildElements(Element parentElement, String elementName) {
        String expression = xpathAndTransformStrings[7] + elementName;

        NodeList nodes;
		try {
            XPath xpf = XPathFactory.newInstance().newXPath();
            Object oResult = xpf.evaluate(expression, parentElement, XPathConstants.NODESET);
            nodes = (NodeList) oResult;
        }
      	catch (Exception e) {
			return Collections.emptyList();
		}

        final int numChildNodes = nodes.getLength();
        if (numChildNodes == 0) {
            return Collections.emptyList();
        }

		List<Element> elementList = new LinkedList<Element>();
        int i = 0;
        do {
            Node childNode = nodes.item(i);
            elementList.add((Element)childNode);					
            ++i;
        } while (i < numChildNodes);
		return elementList;
	}



    
    /**
     * Performs an XPath query on the specified <tt>Node</tt> and returns the
     * selected XML nodes or results.
     *
     * @param query the string representation of the XPath query
     * @param node the context <tt>Node</tt> for the XPath query
     * @param qName specifies the type of result that will be returned
     * from this method.  Please refer to the <tt>javax.xml.xpath.XPathConstants</tt>
     * class for valid value information.
     * @return the returned Object can be a <tt>String</tt>, <tt>Boolean</tt>,
     * <tt>NodeList</tt>, or <tt>null</tt>...
     * @throws javax.xml.xpath.XPathExpressionException if the expression cannot
     * be evaluated
     */
    public static Object runXPathQuery(String query, Node node, QName qName) throws XPathExpressionException {

        XPathFactory xpf = XPathFactory.newInstance();
        final XPath xpath = xpf.newXPath();
        final Object result = xpath.evaluate(query, node, qName);
        return result;
    }
    
    /**
     * Writes the DOM XML document object to disk.
     *
     * @param xmlDoc the document object to write
     * @param filename full path of the file to create, including the file name
     * @throws Exception thrown if any errors occur either with writing the file
     * or retrieving the XML data from the document.
     */
    public static void writeXMLDocument(Document xmlDoc, String filename) throws Exception {
        /*
         * Normalize the document in order to remove any leftover, empty text nodes.
         */
        FileOutputStream fos = null;
        try {
            xmlDoc.normalize();
            fos = new FileOutputStream(filename);
            TransformerFactory tf = TransformerFactory.newInstance();
            tf.setAttribute(xpathAndTransformStrings[11], new Integer(2));
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(xpathAndTransformStrings[9], xpathAndTransformStrings[8]);
            StreamResult sr = new StreamResult(new OutputStreamWriter(fos, Charset.forName(xpathAndTransformStrings[10])));
            DOMSource domSource = new DOMSource(xmlDoc);
            transformer.transform(domSource, sr);
            fos.flush();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Extracts and returns the XML string representation of the specified
     * document object.  This String can later be used to instantiate a
     * DOM Document object by calling the <tt>XMLUtil.createXMLDocumentFromString()</tt>
     * method.
     *
     * @param xmlDoc the document object from which to extract the XML string
     * @return the String representation of the specified XML document
     * @throws Exception thrown if any errors occur in retrieving the XML string
     * from the document.
     */
    public static String xmlDocumentToString(Document xmlDoc) throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute(xpathAndTransformStrings[13], new Integer(2));
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(xpathAndTransformStrings[14], xpathAndTransformStrings[12]);

        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        DOMSource domSource = new DOMSource(xmlDoc);
        transformer.transform(domSource, sr);
        return sw.toString();
    }

    /**
     * Extracts and returns the value of each child element in the specified list
     * of child elements.
     *
     * @param propList the NodeList containing the child property elements
     * to be extracted
     * @return a collection of key/value pairs.
     */
    public static Map<String, String> extractProperties(NodeList propList) {
        Map<String, String> objPropMap = new HashMap<String, String>();
        if (propList == null) {
            return objPropMap;
        }
        int i = 0;
        while (i < propList.getLength()) {
            Node n = propList.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String key = n.getNodeName();
                String val = n.getTextContent();
                objPropMap.put(key, val);
            }
            i++;
        }

        return objPropMap;
    }

    /**
     * Creates a new XML element with the specified tag name and text content value
     *
     * @param document the document that creates the new element
     * @param tagName the name of the element to create
     * @param textContent the value for the new element's text content, or
     * <tt>null</tt> to leave it unset
     * @return the newly-created element
     */
    public static Element createElement(Document document, String tagName, String textContent) {
		Element elem = document.createElement(tagName);
		if (textContent != null) {
			elem.setTextContent(textContent);
		}
        return elem;
    }
    
    /**
     * Creates a new XML element with the specified tag name and text content value
     * and appends it to the specified parent element
     *
     * @param parentElement the parent <tt>Element</tt> that will receive the
     * newly-created child element
     * @param tagName the name of the element to create
     * @param textContent the value for the new element's text content, or
     * <tt>null</tt> to leave it unset
     * @return the newly-created element
     */
    public static Element createChildElement(Element parentElement, String tagName, String textContent) {
		Element elem = createElement(parentElement.getOwnerDocument(), tagName, textContent);
		parentElement.appendChild(elem);
        return elem;
    }

    private static final String[] xpathAndTransformStrings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Each stored string is XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
