package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * RelationalDatastoreType provides a JSON abstraction for relational datastore types.
 * This class provides the definition of the dialect (database type).
 */
public class RelationalDatastoreType extends JSONObject {
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String ID = "";
    public static final String USER_DEFINED_PROPERTIES = "userDefinedProperties";
    public static final String ENCRYPT = "encrypt";
    public static final String IS_CUSTOM = "isCustom";
    public static final String ADMIN_DEFINED_PROPERTIES = "adminDefinedProperties";
    public static final String DIALECT_CLASS = "dialectClass";
    public static final String DIALECT_FACTORY_CLASS = "dialectFactoryClass";
    public static final String UPLOADED_ITEM_ID = "uploadedItemID";
    public static final String LIBRARY_FILES = "libraryFiles";
    public static final String DIALECT_INFO = "dialectInfo";
    public static final String INFO = "info";
    public static final String IS_UPLOADED_ITEM_REQUIRED = "isUploadedItemRequired";

    private static final String[] keyNames;

    // Lookup keys are stored masked and unmasked once when the class loads.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""};
        keyNames = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            keyNames[index] = decode(encoded[index]);
        }
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 120;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 58;
                    break;
                default:
                    mask = 68;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }


    /**
     * Public no-operation constructor
     */
    public RelationalDatastoreType() {
    }

    /**
     * Construct object from string representation
     *
     * @param jsonString JSON representation as string
     */
    public RelationalDatastoreType(String jsonString) {
        super(jsonString);
    }

    /**
     * Get the datastore type name
     *
     * @return type name
     */
    public String getName() {
        try {
            return getDialectInfo().getString(keyNames[21]);
        } catch (Exception exc) {
        }
        return null;
    }

    /**
     * Determine whether the data store type is valid (minimun properties available)
     *
     * @return <b>true</b> if is valid, otherwise <b>false</b>
     */
    public boolean isValid() {
        boolean flag = DataItem.controlFlag;
        boolean valid = true;
        try {
            if (getId() == null) {
                valid = false;
                if (!flag) return valid;
            }
            if (getName() == null) {
                valid = false;
                if (!flag) return valid;
            }
            if (getUserDefinedProperties() == null) {
                valid = false;
                if (!flag) return valid;
            }
            if (getAdminProperties() == null) {
                valid = false;
                if (!flag) return valid;
            }
            if (getDialectClass() == null) {
                valid = false;
                if (!flag) return valid;
            }
            if (getDialectFactoryClass() == null) {
                valid = false;
                if (!flag) return valid;
            }
            if (getUploadedItemId() != null || !isUploadedItemRequired()) {
                return valid;
            }
            return false;
        } catch (Exception exc) {
            valid = false;
        }
        return valid;
    }

    /**
     * Set path property
     *
     * @param path path
     */
    public void setPath(String path) {
        put(keyNames[10], path);
    }

    /**
     * Get path property
     *
     * @return property value
     */
    public String getPath() {
        return optString(keyNames[19]);
    }

    /**
     * Get datastore type id, falling back to the name
     *
     * @return datastore type id
     */
    public String getId() {
        try {
            return getDialectInfo().getString(keyNames[14]);
        } catch (Exception e) {
            return getName();
        }
    }

    /**
     * Get user defined properties
     *
     * @return array of user defined properties (JSON format)
     */
    public JSONArray getUserDefinedProperties() {
        try {
            return getDialectInfo().getJSONArray(keyNames[0]);
        } catch (Exception exc) {
        }
        return null;
    }

    /**
     * Get user defined property object (JSON format)
     *
     * @param key property name
     * @return property object
     */
    public JSONObject getUserDefinedProperty(String key) {
        boolean flag = DataItem.controlFlag;
        JSONArray properties = getUserDefinedProperties();
        if (properties != null) {
            for (int index = 0; index < properties.length(); index++) {
                JSONObject property = (JSONObject) properties.get(index);
                String name = property.getString(keyNames[17]);
                if (name.equals(key)) {
                    return property;
                }
                if (flag) break;
            }
        }
        return null;
    }

    /**
     * Get user defined property encrypted attribute
     *
     * @param propertyName property name
     * @return <b>true</b> if is encrypted, otherwise <b>false</b>
     */
    public boolean isPropertyEncrypted(String propertyName) {
        JSONObject property = getUserDefinedProperty(propertyName);
        if (property != null) {
            return property.optBoolean(keyNames[15], false);
        }
        return false;
    }

    /**
     * Determines if datastore type is a custom database
     *
     * @return boolean indicating whether or not the data store type is for custom database
     */
    public boolean isCustom() {
        return optBoolean(keyNames[13], true);
    }

    /**
     * Set datastore type custom status
     *
     * @param isCustom whether the data store type is for custom database
     */
    public void setIsCustom(boolean isCustom) {
        put(keyNames[16], isCustom);
    }

    /**
     * Get administrative properties
     *
     * @return admin properties (JSON)
     */
    public JSONObject getAdminProperties() {
        return getDialectInfo().getJSONObject(keyNames[8]);
    }

    /**
     * Get dialect class name
     *
     * @return dialect class name
     */
    public String getDialectClass() {
        return getDialectInfo().getString(keyNames[12]);
    }

    /**
     * Get dialect factory class name
     *
     * @return factory class name
     */
    public String getDialectFactoryClass() {
        return getDialectInfo().getString(keyNames[1]);
    }

    /**
     * Get item ID
     *
     * @return item id reference
     */
    public String getUploadedItemId() {
        try {
            return getInfo().getString(keyNames[9]);
        } catch (Exception exc) {
        }
        return null;
    }

    /**
     * Get library file names
     *
     * @return array of file names
     */
    public JSONArray getLibraryFileNames() {
        try {
            return getInfo().getJSONArray(keyNames[18]);
        } catch (Exception exc) {
        }
        return null;
    }

    /**
     * Allows setting 'dialectInfo' inside 'info'
     *
     * @param dialectInfo dialect info object
     */
    public void setDialectInfo(JSONObject dialectInfo) {
        getInfo().put(keyNames[5], dialectInfo);
    }

    /**
     * Get 'info' object
     *
     * @return 'info' object
     */
    public JSONObject getInfo() {
        try {
            return getJSONObject(keyNames[20]);
        } catch (Exception exc) {
        }
        return null;
    }

    /**
     * Get 'dialectInfo' object
     *
     * @return 'dialectInfo' object
     */
    public JSONObject getDialectInfo() {
        try {
            return getInfo().getJSONObject(keyNames[11]);
        } catch (Exception exc) {
        }
        return null;
    }

    /**
     * Get public representation of the data store type (name, id and user defined properties)
     *
     * @return public data store type description (JSON)
     */
    public JSONObject getPublicJson() {
        JSONObject json = new JSONObject();
        json.put(keyNames[2], getName());
        json.put(keyNames[4], getId());
        json.put(keyNames[3], getUserDefinedProperties());
        return json;
    }

    /**
     * Determines if provided uploadedItemID is required
     *
     * @return <b>true</b> if is required, otherwise <b>false</b>
     */
    public boolean isUploadedItemRequired() {
        return getInfo().getJSONObject(keyNames[7]).optBoolean(keyNames[6], true);
    }

}
