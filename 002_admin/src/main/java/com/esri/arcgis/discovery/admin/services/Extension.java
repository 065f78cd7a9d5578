/*
 * Holds one service extension's settings: type, parent service type, enabled flag, capabilities,
 * upload limits, string properties and info strings. An instance is built from registered type
 * info, where property defaults are copied from the ExtensionTypeInfo, or from a JSON object that
 * supplies explicit values. toJSON writes the state back to JSON, optionally passing the
 * properties through ServerDirectory path externalization. The getComputed methods fall back to
 * the registered type's upload limits from TypeManager when no value is set locally. Every JSON
 * key comes from the lookupKeys table built in the static block.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.PropertyInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Extension {
	
	public final static String EXTENSION = "";
	public final static String TYPE_NAME = "";
	public final static String PROPERTIES = "";
	public final static String INFO = "";
	public final static String ENABLED = "";
	public final static String CAPABILITIES = "";
	protected String type = null;
	protected String serviceType = null;
	protected boolean bEnabled = false;
	protected String capabilities = null;
	/**
	 * Zero means unset; getComputedMaxUploadFileSize then falls back to the registered type's
	 * limit.
	 */
	private long maxUploadFileSize = 0;
	/**
	 * An empty string or null means unset; getComputedAllowedUploadFileTypes then falls back to
	 * the type default.
	 */
	private String allowedUploadFileTypes = "";
	private Map<String, String> extensionProperties = new HashMap<String, String>();
	private Map<String, String> infoStrings = new HashMap<String, String>();
    private static final String[] lookupKeys;
    
    // Decodes the obfuscated string constants
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // The five XOR keys repeat by character position, and each decoded entry is
                // interned and stored at the same index as its encoded form.
                switch (j % 5) {
                case 0:
                    chars[j] ^= 0x23;
                    break;
                case 1:
                    chars[j] ^= 0x14;
                    break;
                case 2:
                    chars[j] ^= 0x31;
                    break;
                case 3:
                    chars[j] ^= 0x58;
                    break;
                default:
                    chars[j] ^= 0x1d;
                    break;
                }
            }
            s[n] = new String(chars).intern();
        }
        lookupKeys = s;
    }
	
	/**
	 * Both registry lookups must succeed. A missing service type or a missing extension type
	 * raises its own log-coded message, and any failure, including these, is rewrapped as
	 * SERVICE_EXT_CREATE_FAIL with the original as the cause.
	 */
	public Extension(String serviceType, String type) throws Exception {
	    try {
	      this.serviceType = serviceType;
	      TypeManager typeManager = TypeManager.getTypeManager();
	      ServiceTypeInfo sti = typeManager.getServiceTypeInfo(serviceType);
	      try {
	        if (sti == null) {
	          throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(serviceType).message());
	        }
	      } catch (Exception ex) {
	        throw ex;
	      }
	      // The extension lookup uses the registered service type's name, not the raw argument.
	      ExtensionTypeInfo eti = typeManager.getExtensionTypeInfo(sti.getName(), type);
	      try {
	        if (eti == null) {
	          throw new Exception(AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED.params(type, serviceType).message());
	        }
	      } catch (Exception ex) {
	        throw ex;
	      }
	      applyTypeInfo(eti);
	    }
	    catch (Exception ex) {
	      throw new Exception(AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(), ex);
	    }
	}

	public Extension(ExtensionTypeInfo eti) {
	    applyTypeInfo(eti);
	}
	
	/**
	 * Copies each property's default into extensionProperties, storing an empty string where the
	 * default is null. It then overwrites type and serviceType from the type info, so the parent
	 * type replaces any serviceType set earlier by a constructor.
	 */
	private void applyTypeInfo(ExtensionTypeInfo eti) {
		@SuppressWarnings("rawtypes")
		Map pList = eti.getAllObjectProperties();
		if (!pList.isEmpty()) {
			@SuppressWarnings("unchecked")
      Iterator<PropertyInfo> i_pInfo = pList.values().iterator();
			
			// The loop condition is !bDebug, so when Service.ab is true the body runs once and at
			// most one property default is copied.
			boolean bDebug = Service.ab;
			
			do {
				if (!i_pInfo.hasNext()) {
					break;
				}
				
				PropertyInfo p = (PropertyInfo) i_pInfo.next();

				extensionProperties.put(p.name, (p.defaultValue == null ? "" : p.defaultValue));
			} while (!bDebug);
		}
		
		this.type = eti.getName();
		this.serviceType = eti.getParentServiceType();
		// Capabilities come from the type's info property under lookupKeys[0], not from its object
		// properties.
		this.capabilities = eti.getInfoProperty(lookupKeys[0]);
	}
	
	/**
	 * Both arguments are checked for null first. The key at lookupKeys[18] must be present and
	 * non-null, or an AdminException names the missing attribute. bEnabled and capabilities use
	 * opt readers, so if they are absent the object gets the opt defaults rather than an error.
	 */
	public Extension(String parentServiceType, JSONObject j) throws AdminException {
	    Args.checkForNull(new Object[]{ j });
	    Args.checkForNull(new Object[]{ parentServiceType });

	    if (j.isNull(lookupKeys[18])) {
	      throw new AdminException(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(lookupKeys[19], lookupKeys[15]).message());
	    }
	    try {
	      this.type = j.getString(lookupKeys[10]);
	      this.serviceType = parentServiceType;
	      this.bEnabled = j.optBoolean(lookupKeys[17]);

	      this.capabilities = j.optString(lookupKeys[16]);
	      // maxUploadFileSize stays 0 (unset) unless the key at lookupKeys[11] is present; the
	      // value itself is read from lookupKeys[14].
	      if (j.has(lookupKeys[11]))
	        this.maxUploadFileSize = j.getLong(lookupKeys[14]);
	    } catch (AdminException e) {
	      throw e;
	    }

	    try
	    {
	      if (j.has(lookupKeys[12])) {
	        this.allowedUploadFileTypes = j.getString(lookupKeys[13]);
	      }
	    } catch (AdminException e) {
	      throw e;
	    }

	    @SuppressWarnings("rawtypes")
		Iterator i;
	    // A missing or non-object properties entry leaves extensionProperties empty. Otherwise
	    // every key is copied as a string, subject to the Service.ab single-pass rule described
	    // for applyTypeInfo.
	    JSONObject properties = j.optJSONObject(lookupKeys[9]);
	    if (properties != null) {
	      i = properties.keys();
	      boolean bDebug = Service.ab;
	      do {
	        if (!i.hasNext()) {
	          break;
	        }
	        String key = (String)i.next();
	        String value = properties.getString(key);
	        this.extensionProperties.put(key, value);
	      }while (!bDebug);
	    }
	}
	
	public long getMaxUploadFileSize()
	{
		return this.maxUploadFileSize;
	}

	/**
	 * Example: with maxUploadFileSize 0 the result is the limit that the provider's TypeManager
	 * registers for this service and extension type; with 500 the result is 500. The provider
	 * argument is used only on the fallback path.
	 */
	public long getComputedMaxUploadFileSize(String provider)
	{
		if (this.maxUploadFileSize == 0L) {
			return ((TypeInfo)TypeManager.getTypeManager(provider).getExtensionTypeInfo(
					this.serviceType, this.type)).getMaxUploadFileSize();
		}

		return this.maxUploadFileSize;
	}

	public void setAllowedUploadFileTypes(String val)
	{
		this.allowedUploadFileTypes = val;
	}

	public String getComputedAllowedUploadFileTypes(String provider)
	{
		// Null and empty string both count as unset and defer to the provider's registered type.
		if ((this.allowedUploadFileTypes == null) || (this.allowedUploadFileTypes.equals("")))
			return ((TypeInfo)TypeManager.getTypeManager(provider).getExtensionTypeInfo(this.serviceType, this.type)).getAllowedUploadFileTypes();
		return this.allowedUploadFileTypes;
	}

	public String getAllowedUploadFileTypes()
	{
		return this.allowedUploadFileTypes;
	}
	
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public boolean isEnabled() {
		return bEnabled;
	}
	
	public void setEnabled(boolean enabled) {
		bEnabled = enabled;
	}
	
	public String getCapabilities() {
		return capabilities;
	}
	
	public void setCapabilities(String capability) {
		capabilities = capability;
	}
	
	/**
	 * Returns a copy, so changes to the result do not reach this extension; use setInfoString to
	 * change a value.
	 */
	public Map<String, String> getInfoStrings() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.putAll(this.infoStrings);
		return properties;
	}

	public String getInfoString(String propertyName)
	{
		return (String)this.infoStrings.get(propertyName);
	}

	public void setInfoString(String propertyName, String propertyValue) throws Exception
	{
		this.infoStrings.put(propertyName, propertyValue);
	}
	
	/**
	 * A copy, like getInfoStrings; setExtensionProperty is the only way to change the stored map.
	 */
	public Map<String, String> getExtensionProperties() {
		Map<String, String> eProperties = new HashMap<String, String>();
		eProperties.putAll(extensionProperties);
		return eProperties;
	}
	
	public String getExtensionProperty(String key) {
		return extensionProperties.get(key);
	}
	
	public void setExtensionProperty(String key, String property) throws Exception {
		extensionProperties.put(key, property);
	}
	
	public Set<String> getExtensionPropertyNames() {
		return (new HashSet<String>(extensionProperties.keySet()));
	}
	
	public JSONObject toJSON(boolean substituteSvrDir) throws Exception {
		JSONObject extension = new JSONObject();
		
		try {
			extension.put(lookupKeys[4], this.type);
			extension.put(lookupKeys[5], this.capabilities);
			// enabled is written as the string "true" or "false", not as a JSON boolean.
			extension.put(lookupKeys[1], String.valueOf(this.bEnabled));
			extension.put(lookupKeys[8], getMaxUploadFileSize());

			extension.put(lookupKeys[6], getAllowedUploadFileTypes());

			// The info-string object is written only when at least one entry exists, so an empty
			// map adds no key.
			if (this.infoStrings != null) {
				if (!this.infoStrings.isEmpty()) {
					extension.put(lookupKeys[7], new JSONObject(this.infoStrings));
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		JSONObject properties = new JSONObject();
		Map<String, String> props = this.extensionProperties;

		// Each key's first letter is lower-cased, for example "MaxRecords" becomes "maxRecords".
		// Keys must be non-empty because charAt(0) is read. Two keys that differ only in that
		// letter map to one JSON name, and the value put last wins.
		for (String prop : props.keySet()) {
			char firstChar = prop.charAt(0);
			String newProp = String.valueOf(firstChar).toLowerCase() + prop.substring(1);
			properties.put(newProp, props.get(prop));
		}
		try {
			// When substituteSvrDir is true the properties pass through
			// ServerDirectory.externalizeServerDirPaths and are stored under lookupKeys[2];
			// otherwise they are stored as they are under lookupKeys[3].
			if (substituteSvrDir)
				extension.put(lookupKeys[2], ServerDirectory.externalizeServerDirPaths(properties));
			else
				extension.put(lookupKeys[3], properties);
		}
		catch (Exception ex) {
			throw ex;
		}

		return extension;
	}
	
	/**
	 * Parses the text, then applies the JSON constructor's checks and defaults; invalid JSON fails
	 * inside the JSONObject constructor.
	 */
	public static Extension fromJSONString(String parentServiceType, String s) throws Exception {
		JSONObject jobj = new JSONObject(s);
		return new Extension(parentServiceType, jobj);
	}
}
