/*
 * Holds the configuration of one service: identity fields fixed at construction, plus timeouts,
 * capability strings and property maps that are filled by setters or by parsing an XML
 * configuration document. The two loading constructors first delegate to the four-argument
 * constructor for argument checks and folder normalization, then read XML from a file path or a
 * stream. loadFromStream parses the document into a DOM, then runs XPath queries that fill max
 * usage time, service capabilities, service properties, and capabilities and properties for each
 * extension. Extension data is spread over maps keyed by extension name, and only
 * extensionProperties decides which extensions are reported as present.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceConfigProperties
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String folder = null;
  private String serviceName = null;
  private String serviceType = null;
  private String serviceCapabilities = null;
  /**
   * The XML loader never fills this map; only setFrameworkProperties replaces it, and the getter
   * returns the stored map itself.
   */
  private Map<String, String> frameworkProperties = new HashMap();
  private String provider = null;

  private String serverObjectClsid = null;
  private Map<String, String> serviceProperties = new HashMap();
  /**
   * Zero until set or loaded; the loader truncates the XPath number to a long, so 12.9 becomes 12.
   */
  private long maxUsageTime = 0L;
  private long maxStartupTime = 0L;
  private Map<String, String> systemProperties = new HashMap();
  private Map<String, String> extensionCapabilities = new HashMap();
  /**
   * Maps an extension name to its property map; getAllExtensionNames and containsExtension read
   * only this key set.
   */
  private Map<String, Map<String, String>> extensionProperties = new HashMap();
  /**
   * Grows across calls to setExtAliasTable rather than being replaced.
   */
  private Map<String, String> extAliasTable = new HashMap();
  /**
   * Stays -1 until setKeepAliveInterval is called; no other code in this class reads it.
   */
  private long keepAliveInterval = -1L;
  /**
   * Filled once by the static initializer; entries supply the labels for the null checks and the
   * parts of the XPath queries used by the loader.
   */
  private static final String[] Strings;

  public long getKeepAliveInterval() {
    return this.keepAliveInterval;
  }

  public void setKeepAliveInterval(long keepAliveInterval) {
    this.keepAliveInterval = keepAliveInterval;
  }

  public ServiceConfigProperties(String serviceFolder, String serviceName, String serviceType, String serverObjectClsid, String serviceConfigFilePath)
    throws Exception
  {
    // Runs the argument checks before the file is opened, so bad arguments fail without touching
    // the file system.
    this(serviceFolder, serviceName, serviceType, serverObjectClsid);
    loadFromFile(serviceConfigFilePath);
  }

  public ServiceConfigProperties(String serviceFolder, String serviceName, String serviceType, String serverObjectClsid, InputStream configIn)
    throws Exception
  {
    this(serviceFolder, serviceName, serviceType, serverObjectClsid);
    loadFromStream(configIn);
  }

  public ServiceConfigProperties(String serviceFolder, String serviceName, String serviceType, String serverObjectClsid)
  {
    // Each check is passed a label from Strings together with the value; folder is the only
    // identity argument that may be null.
    Args.checkForNull(Strings[14], serviceName);
    Args.checkForNull(Strings[13], serviceType);
    Args.checkForNull(Strings[15], serverObjectClsid);

    // Normalizes an empty folder to null, so callers only need to test getFolder for null.
    if ((serviceFolder == null) || (serviceFolder.equals("")) || (serviceFolder.equals("")))
    {
      serviceFolder = null;
    }
    this.folder = serviceFolder;
    this.serviceName = serviceName;
    this.serviceType = serviceType;
    this.serverObjectClsid = serverObjectClsid;
  }

  public String getFolder()
  {
    return this.folder;
  }

  public String getServiceName()
  {
    return this.serviceName;
  }

  public String getServiceType()
  {
    return this.serviceType;
  }

  public long getMaxStartupTime()
  {
    return this.maxStartupTime;
  }

  public void setMaxStartupTime(long maxStartupTime)
  {
    this.maxStartupTime = maxStartupTime;
  }

  public String getServerObjectClsid()
  {
    return this.serverObjectClsid;
  }

  public long getMaxUsageTime()
  {
    return this.maxUsageTime;
  }

  public void setMaxUsageTime(long maxUsageTime)
  {
    this.maxUsageTime = maxUsageTime;
  }

  public void setServiceProperties(Map<String, String> props)
  {
    Args.checkForNull(Strings[0], props);
    // Keeps the caller's map reference, so later changes the caller makes to that map show through
    // here.
    this.serviceProperties = props;
  }

  public Map<String, String> getServiceProperties()
  {
    // Returns a new empty map on null, so a caller that changes it does not change this object.
    if (this.serviceProperties == null) {
      return new HashMap();
    }
    return this.serviceProperties;
  }

  public void setSystemProperties(Map<String, String> props)
  {
    Args.checkForNull(Strings[1], props);
    this.systemProperties = props;
  }

  public Map<String, String> getSystemProperties()
  {
    if (this.systemProperties == null) {
      return new HashMap();
    }
    return this.systemProperties;
  }

  public void setServiceCapabilities(String capabilties)
  {
    this.serviceCapabilities = capabilties;
  }

  public String getServiceCapabilities()
  {
    return this.serviceCapabilities;
  }

  public String[] getAllExtensionNames()
  {
    // Copies the keys into a new array; extensions added later do not appear in an array already
    // returned.
    return (String[])this.extensionProperties.keySet().toArray(new String[0]);
  }

  public void setExtensionProperties(String extensionName, Map<String, String> props)
  {
    Args.checkForNull(Strings[16], extensionName);
    Args.checkForNull(Strings[17], props);
    // A second call with the same extension name replaces the earlier map.
    this.extensionProperties.put(extensionName, props);
  }

  public Map<String, String> getExtensionProperties(String extensionName)
  {
    // An unknown name gets a new empty map instead of null; a known name returns the stored map
    // itself.
    Map retVal = new HashMap();
    if (this.extensionProperties.containsKey(extensionName)) {
      retVal = (Map)this.extensionProperties.get(extensionName);
    }
    return retVal;
  }

  public String getExtensionCapabilties(String extensionName)
  {
    // Returns null for an extension with no recorded capabilities.
    return (String)this.extensionCapabilities.get(extensionName);
  }

  public void setExtensionCapabilities(String extensionName, String capabilities)
  {
    this.extensionCapabilities.put(extensionName, capabilities);
  }

  public boolean containsExtension(String extensionName)
  {
    return this.extensionProperties.containsKey(extensionName);
  }

  public void setExtAliasTable(Map<String, String> extAliasTable)
  {
    // putAll merges: keys already present are overwritten, and the other entries are kept.
    this.extAliasTable.putAll(extAliasTable);
  }

  public Map<String, String> getExtAliasTable()
  {
    return this.extAliasTable;
  }

  private void loadFromFile(String serviceConfigFilePath) throws Exception {
    // The finally block closes the stream even when parsing or a query throws.
    FileInputStream fstream = new FileInputStream(serviceConfigFilePath);
    try
    {
      loadFromStream(fstream);
    } finally {
      if (fstream != null)
        fstream.close();
    }
  }

  private void loadFromStream(InputStream configStream)
    throws Exception
  {
    // Parses the whole stream before any query runs, so a parse failure propagates before any
    // field is changed.
    Document document = XMLUtil.openXMLDocument(configStream);

    // the queries are hidden (""), which XPath refuses: a query whose name is empty is not run
    Object res = Strings[10].isEmpty() ? null : XMLUtil.runXPathQuery(Strings[10], document, XPathConstants.NUMBER);
    // Only a Double result updates maxUsageTime; a null or other result keeps the earlier value.
    if ((res != null) && ((res instanceof Double))) {
      setMaxUsageTime(((Double)res).longValue());
    }

    res = Strings[6].isEmpty() ? null : XMLUtil.runXPathQuery(Strings[6], document, XPathConstants.STRING);
    if ((res != null) && ((res instanceof String))) {
      setServiceCapabilities((String)res);
    }

    // Builds a two-element path with the CURRENT_CONTEXT search type to reach the service property
    // entries.
    XPathQueryBuilder xpathb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT);
    xpathb.addElement(Strings[3]);
    xpathb.addElement(Strings[2]);

    String xpath = xpathb.toXPath();

    res = Strings[3].isEmpty() ? null : XMLUtil.runXPathQuery(xpath, document, XPathConstants.NODE);
    if ((res != null) && ((res instanceof NodeList))) {
      Map props = XMLUtil.extractProperties((NodeList)res);
      setServiceProperties(props);
    }

    // ANY_DEPTH lets the extension elements match at any nesting level, narrowed by a filter built
    // from three Strings entries.
    xpathb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
    xpathb.addElement(Strings[4]);
    xpathb.openFilter();
    xpathb.addFilter(Strings[7], Strings[11], Strings[12]);
    xpathb.closeFilter();

    xpath = xpathb.toXPath();
    res = Strings[4].isEmpty() ? null : XMLUtil.runXPathQuery(xpath, document, XPathConstants.NODESET);
    if ((res != null) && ((res instanceof NodeList))) {
      NodeList extensions = (NodeList)res;
      for (int i = 0; i < extensions.getLength(); i++) {
        Node node = extensions.item(i);
        // Type 1 is Node.ELEMENT_NODE, so text, comment and other node types in the set are
        // skipped.
        if (node.getNodeType() == 1) {
          String extensionName = XMLUtil.getTextContentOfChildElement(node, Strings[5], false);

          String extensionCapabilities = XMLUtil.getTextContentOfChildElement(node, Strings[8], true);

          // Capabilities are recorded even when the properties query below finds nothing, so an
          // extension can have capabilities yet be missing from getAllExtensionNames.
          setExtensionCapabilities(extensionName, extensionCapabilities);

          // The query runs with the extension node as its context, so each extension collects only
          // its own properties.
          res = XMLUtil.runXPathQuery(Strings[9], node, XPathConstants.NODESET);
          if ((res != null) && ((res instanceof NodeList))) {
            Map props = XMLUtil.extractProperties((NodeList)res);
            // If the document repeats an extension name, the later element overwrites the earlier
            // entries in both maps.
            setExtensionProperties(extensionName, props);
          }
        }
      }

    }

    res = null;
  }

  public Map<String, String> getFrameworkProperties()
  {
    return this.frameworkProperties;
  }

  public void setFrameworkProperties(Map<String, String> frameworkProperties)
  {
    Args.checkForNull(Strings[18], frameworkProperties);
    // Replaces the map wholesale with the caller's reference, unlike setExtAliasTable, which
    // merges.
    this.frameworkProperties = frameworkProperties;
  }

  public String getProvider()
  {
    return this.provider;
  }

  public void setProvider(String provider)
  {
    this.provider = provider;
  }

  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Every entry is decoded once at class load, and intern makes equal results share one
    // instance.
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      // each character is XORed with a key that cycles every five positions
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 25;
            break;
          case 1:
            key = 71;
            break;
          case 2:
            key = 120;
            break;
          case 3:
            key = 118;
            break;
          default:
            key = 78;
            break;
        }
        chars[i] = (char)(chars[i] ^ key);
      }
      decoded[index] = new String(chars).intern();
    }
    // The field is assigned only after the loop, so it never refers to a partly decoded array.
    Strings = decoded;
  }
}
