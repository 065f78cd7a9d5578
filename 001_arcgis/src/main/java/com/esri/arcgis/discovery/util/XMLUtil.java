/*
 * Parses, builds, queries and writes W3C DOM documents through static helpers. Every parsing entry
 * point makes a new builder factory and calls disableExternalEntities before it creates the
 * builder. The query helpers make a new XPath object per call and build each expression by joining
 * entries of the shared xpathParts array around the element name. All of them except runXPathQuery
 * turn evaluation errors into null or an empty list instead of throwing. The two serializers read
 * their transformer settings from the same array and apply each one only when its entry is
 * non-empty.
 */
package com.esri.arcgis.discovery.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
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

public class XMLUtil 
{	  
	public static Document createXMLDocumentFromString(String xmlData) throws Exception	
	{
		Args.checkForNull(xmlData);
		
		// The reader is closed in the finally block whether parsing succeeds or throws.
		Reader in = new StringReader(xmlData);			
		try
		{
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    dbf.setIgnoringElementContentWhitespace(true);
		    disableExternalEntities(dbf);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    return db.parse(new InputSource(in));	  	    
		}
		finally
		{
			if (in != null) in.close();
		}	
	}	
	
	/**
	 * Builds an in-memory document without parsing. A null rootElemName gives a document with no
	 * root element, so callers must append one before adding content.
	 */
	public static Document createNewXMLDocument(String rootElemName) throws Exception	
	{
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    dbf.setIgnoringElementContentWhitespace(true);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document doc = db.newDocument();
	    if(rootElemName != null)
	    	doc.appendChild(doc.createElement(rootElemName));
	    return doc;
	}

	/**
	 * A missing file gives null rather than an exception. Any other I/O or parse error still
	 * propagates, and the stream is closed in both cases.
	 */
	public static Document openXMLDocument(String filename) throws Exception	
	{		
		InputStream in = null;
		try
		{
		    in = new FileInputStream(filename);		    
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    dbf.setIgnoringElementContentWhitespace(true);
		    disableExternalEntities(dbf);
		    DocumentBuilder db = dbf.newDocumentBuilder();		        
		    Document doc = db.parse(in);
		    return doc;
		}
		catch(FileNotFoundException fnf)
		{
			return null;
		}		
		finally
		{
			if (in != null) in.close();
		}
	}
	
	/**
	 * The caller owns inStream. It is read to build the document but is not closed here.
	 */
	public static Document openXMLDocument(InputStream inStream) throws Exception	
	{		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(true);
		disableExternalEntities(dbf);
	    DocumentBuilder db = dbf.newDocumentBuilder();		        
	    return db.parse(inStream);
	}
	
	// Keeps the parser from resolving external entities and external DTDs.
	private static void disableExternalEntities(DocumentBuilderFactory dbf)
	{
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch(ParserConfigurationException ex)
		{
			// parser does not support these features; keep its defaults
		}
	}
	
	public static String getTextContentOfChildElement(Node parentNode, String elementName, boolean bAnyDepth)
	{
		return getTextContentOfChildElement(parentNode, elementName, bAnyDepth, true);
	}
	
	/**
	 * Evaluating as XPathConstants.STRING gives the string value of the first match in document
	 * order. If nothing matches, the result is an empty string, so with returnEmptyAsNull set, a
	 * missing element and an empty element both give null.
	 */
	public static String getTextContentOfChildElement(Node parentNode, 
										 String elementName, 
									     boolean bAnyDepth, boolean returnEmptyAsNull)
	{

		try {
		//select the first match...
		//if more than one match returned the rest ignored 
		XPath xpath = XPathFactory.newInstance().newXPath();
		String expression = null;
		// The bAnyDepth flag only chooses which pair of stored fragments surrounds the element
		// name.
		if (bAnyDepth)
			expression = xpathParts[5] + elementName + xpathParts[3];
		else
			expression = xpathParts[4] + elementName + xpathParts[6];
		Object result = null;
		try
		{
			result = xpath.evaluate(expression,
			           parentNode,
			           XPathConstants.STRING);
		}
		catch(Exception ex)
		{		  
			// A malformed expression, for example from an elementName that is not a valid XPath
			// name, gives null instead of an exception.
			return null;
		}
        if (result == null) 
        	return null;
        if (returnEmptyAsNull && result.equals("")) 
        	return null; //if element is there but text content is empty string
        return (String)result;

		} catch (Exception ex) {
			throw ex;
		}
	}
	
    /**
     * Collects the value of each matched element's first child node only. Elements with no
     * children are skipped, and an element whose first child is itself an element contributes
     * null, because DOM gives element nodes a null node value.
     */
    public static List<String> getTextContentOfChildElements(Element parentElement, String elementName)     
    {        
	    try {
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    String expression = xpathParts[13] + elementName;	    	    
	    Object result = null;
	    try
	    {
	    	result = xpath.evaluate(expression,
	               parentElement,
	               XPathConstants.NODESET);
	   }
	   catch(Exception ex)
	   {		  
		// An evaluation error and a result with no matches both return the shared immutable empty
		// list, so callers must not add to it.
		return Collections.emptyList();
	   }
	   NodeList nodeList = (NodeList)result;
	   int numNodes = nodeList.getLength();
	   if (numNodes == 0)
		return Collections.emptyList();
		List<String> allTextContent = new LinkedList<String>();	   
	   for(int i=0;i<numNodes;i++)
	   {
		   Node n = nodeList.item(i);
		   if (n != null && n.getChildNodes() != null && n.getChildNodes().item(0) != null)		   
			   allTextContent.add(n.getChildNodes().item(0).getNodeValue());
		   
	   }
	   return allTextContent;

	    } catch (Exception ex) {
		throw ex;
	    }
    }
     
	/**
	 * XPathConstants.NODE gives the first match in document order, or null when there is none.
	 */
	public static Element getChildElement(Element parentElement, String elementName, boolean anyDepth)
	{
		//select the first match...
		//if more than one match returned the rest ignored 
		XPath xpath = XPathFactory.newInstance().newXPath();
		String expression = null;
		if (anyDepth)
		{
			expression = xpathParts[12] + elementName;
		}
		else
		{
			expression = xpathParts[11] + elementName;
		}
		Object result = null;
		try
		{
			result = xpath.evaluate(expression,
		           parentElement,
		           XPathConstants.NODE);
		}
		catch(Exception ex)
		{		  
			return null;
		}
		return result != null ? (Element)result : null;
	}
	
	/**
	 * Matches keep document order in the returned list. As with getTextContentOfChildElements, no
	 * matches gives the immutable empty list.
	 */
	public static List<Element> getChildElements(Element parentElement, String elementName)
    {  
	    try {
	    //Return the list of child elements matching the elementName 
	    XPath xpath = XPathFactory.newInstance().newXPath();
	    String expression = xpathParts[14] + elementName;	    	    
	    Object result = null;
	    try
	    {
	    	result = xpath.evaluate(expression,
	               parentElement,
	               XPathConstants.NODESET);
	   }
	   catch(Exception ex)
	   {		  
		return Collections.emptyList();
	   }
	   NodeList nodeList = (NodeList)result;
	   int numNodes = nodeList.getLength();
	   if (numNodes == 0)
		return Collections.emptyList();
	   List<Element> elemList = new LinkedList<Element>();	   
	   for(int i=0;i<numNodes;i++)
	   {
		   Node n = nodeList.item(i);
		   elemList.add((Element)n);
	   }
	   return elemList;

	    } catch (Exception ex) {
		throw ex;
	    }
    }
	
	/**
	 * Unlike the helpers above, this passes XPath errors to the caller, and the type of the result
	 * object follows returnType.
	 */
	public static Object runXPathQuery(String query, Node parentNode, QName returnType)
		throws XPathExpressionException
	{
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();
        return xpath.evaluate(query, parentNode, returnType);
	}

	/**
	 * normalize merges adjacent text nodes before output. The file is created or overwritten
	 * before the transformer runs, so a failed transform can leave a partial file.
	 */
	public static void writeXMLDocument(Document xmlDoc, String filename) throws Exception
	{
		OutputStream out = null;
		try
		{
		    xmlDoc.normalize();
		    out = new FileOutputStream(filename);
		    TransformerFactory tFactory = TransformerFactory.newInstance();
		    if (!xpathParts[7].isEmpty())
		    	tFactory.setAttribute(xpathParts[7], new Integer(2));
		    Transformer transformer = tFactory.newTransformer();
		    if (!xpathParts[10].isEmpty())
		    	transformer.setOutputProperty(xpathParts[10], xpathParts[8]);
		    // With an empty charset entry the writer uses the platform default encoding; otherwise
		    // Charset.forName throws if the name is not supported.
		    Writer writer = xpathParts[9].isEmpty() ? new OutputStreamWriter(out) : new OutputStreamWriter(out, Charset.forName(xpathParts[9]));
		    StreamResult result = new StreamResult(writer);
		    DOMSource source = new DOMSource(xmlDoc);
		    transformer.transform(source, result);
		    out.flush();	    
		}
		finally
		{
			if (out != null) out.close();
		}
		
	}
	
	/**
	 * Uses the same settings pattern as writeXMLDocument but reads different array entries, and it
	 * returns the text without going through an encoding step.
	 */
	public static String xmlDocumentToString(Document xmlDoc) throws Exception
	{		
	    TransformerFactory tFactory = TransformerFactory.newInstance();
	    if (!xpathParts[2].isEmpty())
	    	tFactory.setAttribute(xpathParts[2], new Integer(2));
	    Transformer transformer = tFactory.newTransformer();
	    if (!xpathParts[1].isEmpty())
	    	transformer.setOutputProperty(xpathParts[1], xpathParts[0]);
	    StringWriter writer = new StringWriter();
	    StreamResult result = new StreamResult(writer);
	    DOMSource source = new DOMSource(xmlDoc);
	    transformer.transform(source, result);	    	    	    
	    return writer.toString();		
	}
		
	/**
	 * Only element nodes become entries, so whitespace text and comments between them are ignored.
	 * The name maps to the element's full text content, and a repeated name keeps the last value.
	 * A null list gives an empty map that can still be changed.
	 */
	public static Map<String, String> extractProperties(NodeList propList)
	{
	    Map<String, String> props = new HashMap<String, String>();
	    if (propList == null)
	    	return props;
	    for (int i = 0; i < propList.getLength(); i++) {
	      Node n = propList.item(i);	      
	      if (n.getNodeType() == Node.ELEMENT_NODE) 
	      {
	        String name = n.getNodeName();
	        String val = n.getTextContent();
	        props.put(name, val);
	      }
	    }	    
	    return props;
	}
    
	/**
	 * A null txt leaves the element without children; any other value replaces its content with
	 * one text node.
	 */
	public static Element createElement(Document ctx, String local, String txt)
    {
    	Element element = ctx.createElement(local);
		if (txt != null)
		  element.setTextContent(txt);	        
		return element;    	
    }
    
    /**
     * The new element is created in the parent's own document and appended after any existing
     * children.
     */
    public static Element createChildElement(Element parent, String local, String txt) 
    {
    	 Element element = createElement(parent.getOwnerDocument(), local, txt);
	     parent.appendChild(element);        
		 return element;    	
    }
    
	// Encoded strings for the XPath expressions and transformer settings, decoded at class load
	private static final String xpathParts[] = new String[] {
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
 
	// Reverses the character-wise XOR encoding of the stored strings.
	private static String decode(String encoded)
	{
		// decode reads only its argument, so it can run while the xpathParts initializer is still
		// filling the array during class loading.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// The mask repeats every five characters. For example, index 7 gives 7 % 5 = 2 and
			// mask 98, so applying the same mask twice gives back the original character.
			switch (i % 5)
			{
				case 0:
					mask = 80;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 98;
					break;
				case 3:
					mask = 96;
					break;
				default:
					mask = 70;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// intern returns the canonical pooled instance of the decoded text.
		return new String(chars).intern();
	}

}
