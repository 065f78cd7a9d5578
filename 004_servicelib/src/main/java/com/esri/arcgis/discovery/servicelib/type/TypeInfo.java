package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base Service Type
 */
public abstract class TypeInfo {

    public final static String TAG_NAME = "";
    public final static String TAG_DESCRIPTION = "";
    public final static String TAG_DISPLAYNAME = "";
    public final static String TAG_CLSID = "";
    public final static String TAG_PROGID = "";
    public final static String TAG_CFG_FACTORY_CLSID = "";
    public final static String TAG_OBJ_FACTORY_CLSID = "";
    public final static String TAG_PRIVATE = "";
    public final static String TAG_INFO = "";
    public final static String TAG_PROPERTIES = "";
    public final static String TAG_OBJ_PROPERTIES = "";
    public final static String TAG_RESOURCES = "";
    public final static String TAG_ALL_WEB_CAPABILITES = "";
    public final static String TAG_ALLOWED_UPLOAD_FILE_TYPES = "";
    public final static String TAG_MAX_UPLOAD_FILE_SIZE = "";
    public final static String TAG_PARENT_SERVICE_TYPE = "";
    public final static String TAG_DEPRECATED = "";

    public final static String ATTR_FILE = "";

    private final static String tagNames[];

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        tagNames = new String[encoded.length];
        for ( int i = 0; i < encoded.length; i++ ) {
            tagNames[i] = decode( encoded[i] );
        }
    }

    // Shared flag that alters the parsing and serialization loops
    public static boolean debug;

    private String rootTagName = null;
    private String name = null;
    private String description = null;
    private String displayName = null;
    private String typeCLSID = null;
    private String configFactoryCLSID = null;
    private String objectFactoryCLSID = null;
    private boolean privateFlag = false;
    private long maxUploadFileSize = -1l;
    private String allowedUploadFileTypes = null;
    private boolean deprecated = false;

    private Map<String, String> infoProperties = new HashMap<String, String>();
    private Map<String, String> typeProperties = new HashMap<String, String>();
    private Map<String, String> resourceProperties = new HashMap<String, String>();
    private Map<String, PropertyInfo> objectProperties = new HashMap<String, PropertyInfo>();


    /**
     * Decode an embedded string by XOR-ing each character with a rotating key
     *
     * @param s Encoded string
     * @return Decoded, interned string
     */
    private static String decode( String s ) {
        char[] cs = s.toCharArray();
        for ( int i = 0; i < cs.length; i++ ) {
            int k;
            switch ( i % 5 ) {
                case 0:
                    k = 12;
                    break;
                case 1:
                    k = 2;
                    break;
                case 2:
                    k = 93;
                    break;
                case 3:
                    k = 72;
                    break;
                default:
                    k = 51;
                    break;
            }
            cs[i] = ( char ) ( cs[i] ^ k );
        }
        return new String( cs ).intern();
    }

    /**
     * TypeInfo constructor
     *
     * @param tagRoot Service type root tag
     */
    protected TypeInfo( String tagRoot ) {
        Args.checkForNull( new Object[] { tagRoot } );
        rootTagName = tagRoot;
    }

    /**
     * TypeInfo Constructor
     *
     * @param tagRoot         TypeInfo root tag
     * @param typeInfoElement TypeInfo XML element
     * @throws Exception Thrown when the required XML element is missing from the configuration.
     */
    protected TypeInfo( String tagRoot, Element typeInfoElement ) throws Exception {

        this( tagRoot );

        boolean bOpt = debug;
        Element e;
        Args.checkForNull( new Object[] { typeInfoElement } );

        // Parse out information from the XML element
        NodeList nl = typeInfoElement.getChildNodes();
        for ( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            if ( n.getNodeType() != Node.ELEMENT_NODE && !bOpt ) {
                continue;
            }
            e = ( Element ) n;
            if ( e.getTagName().equalsIgnoreCase( tagNames[13] ) ) {
                name = e.getTextContent();
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[1] ) ) {
                displayName = e.getTextContent();
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[0] ) ) {
                typeCLSID = e.getTextContent();
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[6] ) ) {
                description = e.getTextContent();
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[2] ) ) {
                typeCLSID = e.getTextContent();
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[3] ) ) {
                configFactoryCLSID = e.getTextContent();
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[14] ) ) {
                objectFactoryCLSID = e.getTextContent();
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[10] ) ) {
                allowedUploadFileTypes = e.getTextContent();
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[11] ) ) {
                maxUploadFileSize = Long.parseLong( e.getTextContent() );
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[12] ) ) {
                infoProperties = XMLUtil.extractProperties( e.getChildNodes() );
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[7] ) ) {
                typeProperties = XMLUtil.extractProperties( e.getChildNodes() );
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[4] ) ) {
                resourceProperties = XMLUtil.extractProperties( e.getChildNodes() );
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[8] ) ) {
                privateFlag = Boolean.parseBoolean( e.getTextContent() );
                if ( !bOpt ) {
                    continue;
                }
            }
            if ( e.getTagName().equalsIgnoreCase( tagNames[9] ) ) {
                deprecated = Boolean.parseBoolean( e.getTextContent() );
            }
            if ( bOpt ) {
                break;
            }
        }

        if ( name == null ) {
            throw new Exception( tagNames[5] );
        }
    }

    /**
     * Get a resource property
     *
     * @param key Property key
     * @return Property value
     */
    public String getResourceProperty( String key ) {
        return resourceProperties.get( key );
    }

    /**
     * Set a resource property
     *
     * @param key          Property key
     * @param propertyData Property value
     */
    public void setResourceProperty( String key, String propertyData ) {
        resourceProperties.put( key, propertyData );
    }

    /**
     * Get all resource properties
     *
     * @return Copy of the internal resource properties map
     */
    public Map<String, String> getAllResourceProperties() {
        return new HashMap<String, String>( resourceProperties );
    }

    /**
     * Get an information property
     *
     * @param key Property key
     * @return Property value
     */
    public String getInfoProperty( String key ) {
        return infoProperties.get( key );
    }

    /**
     * Set an information property
     *
     * @param key          Property key
     * @param propertyData Property value
     */
    public void setInfoProperty( String key, String propertyData ) {
        infoProperties.put( key, propertyData );
    }

    /**
     * Get all info properties
     *
     * @return Copy of the internal info properties map
     */
    public Map<String, String> getAllInfoProperties() {
        return new HashMap<String, String>( infoProperties );
    }

    /**
     * Set a service type property
     *
     * @param key          Property key
     * @param propertyData Property value
     */
    public void setTypeProperty( String key, String propertyData ) {
        typeProperties.put( key, propertyData );
    }

    /**
     * Get a service type property
     *
     * @param key Property key
     * @return Property value
     */
    public String getTypeProperty( String key ) {
        return typeProperties.get( key );
    }

    /**
     * Get all type properties
     *
     * @return Copy of the internal type properties map
     */
    public Map<String, String> getAllTypeProperties() {
        return new HashMap<String, String>( typeProperties );
    }

    /**
     * Set an object property
     *
     * @param key          Property key
     * @param propertyData Property value
     */
    public void setObjectProperty( String key, PropertyInfo propertyData ) {
        objectProperties.put( key, propertyData );
    }

    /**
     * Get an object property
     *
     * @param key Property key
     * @return Property value
     */
    public PropertyInfo getObjectProperty( String key ) {
        return objectProperties.get( key );
    }

    /**
     * Get all object properties
     *
     * @return Copy of the internal object properties map
     */
    public Map<String, PropertyInfo> getAllObjectProperties() {
        return new HashMap<String, PropertyInfo>( objectProperties );
    }

    /**
     * Get root XML tag
     *
     * @return Root XML tag
     */
    public String getRootTagName() {
        return rootTagName;
    }

    /**
     * Get maximum upload file size
     *
     * @return Maximum upload file size
     */
    public long getMaxUploadFileSize() {
        return maxUploadFileSize;
    }

    /**
     * Set maximum upload file size
     *
     * @param maxUploadFileSize Maximum upload file size
     */
    public void setMaxUploadFileSize( long maxUploadFileSize ) {
        this.maxUploadFileSize = maxUploadFileSize;
    }

    public String getAllowedUploadFileTypes() {
        return allowedUploadFileTypes;
    }

    public void setAllowedUploadFileTypes( String allowedUploadFileTypes ) {
        this.allowedUploadFileTypes = allowedUploadFileTypes;
    }

    /**
     * Get service type name
     *
     * @return Service type name
     */
    public String getName() {
        return name;
    }

    /**
     * Set service type name
     *
     * @param name Service type name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * Get service type description
     *
     * @return Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the service type description
     *
     * @param description Description
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * Get service type display name
     *
     * @return Display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Set service type display name
     *
     * @param displayName Display name
     */
    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    /**
     * Get service type CLSID
     *
     * @return Service type CLSID, or the object factory CLSID followed by '*' when one is set
     */
    public String getTypeCLSID() {
        if ( objectFactoryCLSID != null && !objectFactoryCLSID.isEmpty() ) {
            return objectFactoryCLSID + '*';
        }
        return typeCLSID;
    }

    /**
     * Set service type CLSID
     *
     * @param typeCLSID Service type CLSID
     */
    public void setTypeCLSID( String typeCLSID ) {
        this.typeCLSID = typeCLSID;
    }

    /**
     * Get configuration factory CLSID
     *
     * @return Configuration factory CLSID
     */
    public String getConfigFactoryCLSID() {
        return configFactoryCLSID;
    }

    /**
     * Set configuration factory CLSID
     *
     * @param cfCLSID Configuration factory IID
     */
    public void setConfigFactoryCLSID( String cfCLSID ) {
        this.configFactoryCLSID = cfCLSID;
    }

    /**
     * Get object factory CLSID
     *
     * @return Object factory CLSID or NULL
     */
    public String getObjectFactoryCLSID() {
        return objectFactoryCLSID;
    }

    /**
     * Set object factory CLSID
     *
     * @param ofCLSID Object factory IID or NULL
     */
    public void setObjectFactoryCLSID( String ofCLSID ) {
        this.objectFactoryCLSID = ofCLSID;
    }

    /**
     * Is service type private
     *
     * @return Private flag
     */
    public boolean isPrivate() {
        return privateFlag;
    }

    /**
     * Set the service type's private flag
     *
     * @param isPrivate Private flag
     */
    public void setPrivate( boolean isPrivate ) {
        this.privateFlag = isPrivate;
    }

    /**
     * Is service type deprecated
     *
     * @return Deprecated flag
     */
    public boolean isDeprecated() {
        return deprecated;
    }

    /**
     * Set the service type's deprecated flag
     *
     * @param isDeprecated Deprecated flag
     */
    public void setDeprecated( boolean isDeprecated ) {
        this.deprecated = isDeprecated;
    }

    /**
     * Get JSON representation of a service type definition
     *
     * @return JSON definition
     */
    public JSONObject toJSON() {
        JSONObject rootObj = new JSONObject(),
                ji;
        String temp;
        rootObj.put( tagNames[18], getName() );
        rootObj.put( tagNames[21], getDisplayName() );
        rootObj.put( tagNames[15], getTypeCLSID() );
        rootObj.put( tagNames[20], getDescription() );
        if ( ( temp = getConfigFactoryCLSID() ) != null ) {
            rootObj.put( tagNames[17], temp );
        }
        rootObj.putOpt( tagNames[16], getMaxUploadFileSize() );
        rootObj.putOpt( tagNames[23], getAllowedUploadFileTypes() );
        if ( ( temp = getObjectFactoryCLSID() ) != null ) {
            rootObj.put( tagNames[19], temp );
        }
        ji = new JSONObject( getAllTypeProperties() );
        rootObj.put( tagNames[24], ji );
        ji = new JSONObject( getAllInfoProperties() );
        rootObj.put( tagNames[22], ji );
        ji = new JSONObject( getAllResourceProperties() );
        rootObj.put( tagNames[25], ji );
        return rootObj;
    }

    /**
     * Generate an XML element to be used by the configuration manager
     *
     * @param xmlDoc XML document associated with this element
     * @return XML element
     * @throws Exception Thrown when an error occurs
     */
    public Element toXMLElement( Document xmlDoc ) throws Exception {

        boolean bOpt = debug;
        Element rootElement = xmlDoc.createElement( rootTagName );
        // Start with the required values
        XMLUtil.createChildElement( rootElement, tagNames[30], getName() );
        XMLUtil.createChildElement( rootElement, tagNames[33], getDisplayName() );
        XMLUtil.createChildElement( rootElement, tagNames[31], getTypeCLSID() );
        XMLUtil.createChildElement( rootElement, tagNames[34], getDescription() );
        XMLUtil.createChildElement( rootElement, tagNames[29], String.valueOf( getMaxUploadFileSize() ) );
        XMLUtil.createChildElement( rootElement, tagNames[35], getAllowedUploadFileTypes() );
        String temp;
        if ( ( temp = getConfigFactoryCLSID() ) != null ) {
            XMLUtil.createChildElement( rootElement, tagNames[27], temp );
        }
        if ( ( temp = getObjectFactoryCLSID() ) != null ) {
            XMLUtil.createChildElement( rootElement, tagNames[36], temp );
        }
        Element e;
        // Add service type properties
        e = XMLUtil.createChildElement( rootElement, tagNames[26], null );
        Map<String, String> props = getAllTypeProperties();
        for ( Map.Entry<String, String> prop : props.entrySet() ) {
            XMLUtil.createChildElement( e, prop.getKey(), prop.getValue() );
            if ( bOpt ) {
                break;
            }
        }

        // Add info properties
        e = XMLUtil.createChildElement( rootElement, tagNames[32], null );
        props = getAllInfoProperties();
        for ( Map.Entry<String, String> prop : props.entrySet() ) {
            XMLUtil.createChildElement( e, prop.getKey(), prop.getValue() );
            if ( bOpt ) {
                break;
            }
        }

        // Add resource properties
        e = XMLUtil.createChildElement( rootElement, tagNames[28], null );
        props = getAllResourceProperties();
        for ( Map.Entry<String, String> prop : props.entrySet() ) {
            XMLUtil.createChildElement( e, prop.getKey(), prop.getValue() );
            if ( bOpt ) {
                break;
            }
        }
        return rootElement;
    }
}
