package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Contains the information needed to connect to a config store.
 */
public class ConfigStoreConnection {

    /** Config store type key */
	public static final String TYPE = "";
    /** Config store class key */
	public static final String CLASS= "";
	/** Connection string key */
	public static final String CONNECTION_STRING= "";
	/** Connection secret key */
	public static final String CONNECTION_SECRET= "";
	/** Site stamp key */
	public static final String SITE_STAMP= "";
	/** Status key */
	public static final String STATUS= "";
	/** Local repository path key */
	public static final String LOCAL_REPOSITORY_PATH= "";
	/** Lock type key */
    public static final String LOCK_TYPE= "";

	private ConfigStoreType storeType = null;
	private String connectionString = null;
	private String connectionSecret = null;
	private String siteStamp = null;
	private String configStoreClass = null;
    /** Status of the site */
	private String status = null;
    /** Path to the local repository */
    private String localRepositoryPath = PathFinder.getDefaultLocalRepositoryDir(false); // default
    /** Type of lock used for the config store */
	private String lockType = null;

    /** Used to encrypt connectionSecret when persisting it to file */
    private static Cryptographer cryptographer;

    /** Encoded string table, decoded once when the class is loaded */
    private static final String[] STRINGS;

    static {
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
        cryptographer = new Cryptographer();
    }

    /**
     * Decodes an entry of the string table by XOR-ing each character with a rotating key.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 117;
                break;
            case 1:
                key = 75;
                break;
            case 2:
                key = 5;
                break;
            case 3:
                key = 112;
                break;
            default:
                key = 33;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

	/**
	 * Creates instance of ConfigStoreConnection
	 */
	public ConfigStoreConnection(ConfigStoreType storeType) {
	    Args.checkForNull(storeType);
	    this.storeType = storeType;
	}

	/**
	 * Constructor for reading in ConfigStoreConnection information
	 * from a file.
	 */
	public ConfigStoreConnection (String connFilePath) throws Exception {
	    Args.checkForNull(connFilePath);
	    FileInputStream fis = null;
	    try {
	        fis = new FileInputStream(connFilePath);
    	    Properties prop = new Properties();
    	    try {
    	        prop.loadFromXML(fis);
    	        if (prop.containsKey(STRINGS[35]) == false) {
    	            throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(STRINGS[31]).message());
    	        }
    	    } catch (Exception e) {
    	        throw  e;
    	    }

    	    // Check for required XML elements
    	    try {
        	    if (prop.containsKey(STRINGS[36]) == false) {
        	        throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(STRINGS[28]).message());
        	    }
    	    } catch (Exception e) {
    	        throw e;
    	    }
    	    try {
                this.storeType = ConfigStoreType.valueOf(prop.getProperty(STRINGS[34]).toUpperCase());
                this.setConfigStoreClass(prop.getProperty(STRINGS[37]));
                this.connectionString = prop.getProperty(STRINGS[27]);
                if (prop.containsKey(STRINGS[33])) {
                    this.connectionSecret = prop.getProperty(STRINGS[32]);
                }
            } catch (Exception e1) {
                throw e1;
            }
            try {
                this.status = prop.getProperty(STRINGS[39]);
                if (prop.containsKey(STRINGS[38])) {
                    this.localRepositoryPath = prop.getProperty(STRINGS[30]);
                }
            } catch (Exception e1) {
                throw e1;
            }
            try {
                if (prop.containsKey(STRINGS[29])) {
                    this.lockType = prop.getProperty(STRINGS[40]);
                }
            } catch (Exception e1) {
                throw e1;
            }
	    } catch (FileNotFoundException e) {
			throw new InvalidSiteException(AgsadminLogCode.CONNECTION_FILE_MISSING.message(), e);
		} finally {
		    if (fis != null) {
		        try {
		            fis.close();
		        } catch (Exception e) {}
		    }
		}
	}
	/**
	 * Location of the local repository that contains the local config store.
	 */
	public String getLocalRepositoryPath() {
        return this.localRepositoryPath;
    }
	/**
	 * Set location of the local repository that contains the local config store.
	 * @see #getLocalRepositoryPath()
	 */
	public void setLocalRepositoryPath(String value) {
	    this.localRepositoryPath = value;
	}

	/**
     * Path to the local config store
     */
	public String getLocalConfigStorePath () {
	    return this.getLocalRepositoryPath() + File.separator + STRINGS[50];
	}

	/**
	 * Path containing service inputs
	 * @return path to folder containing service inputs
	 */
	public String getLocalInputDirPath () {
	    return this.getLocalRepositoryPath() + File.separator + STRINGS[0];
	}
	/**
	 * Path to the local ArcGIS server folder
	 * @return path to ArcGIS Server folder.
	 */
	public String getLocalServerDirPath () {
        return this.getLocalRepositoryPath() + File.separator + STRINGS[25];
	}
    /**
     * Path to the local Temp folder
     * @return path to the Temp folder.
     */
	public String getLocalTempDirPath () {
       return this.getLocalRepositoryPath() + File.separator + STRINGS[26];
	}


    public String getLockType() {
        return this.lockType;
    }
    public void setLockType(String value) {
        this.lockType = value;
    }
	public String getStatus() {
	    return this.status;
	}
	public void setStatus(String value) {
	    this.status = value;
	}
	public ConfigStoreType getType() {
		return this.storeType;
	}
	public String getConnectionString() {
		return this.connectionString;
	}

    /**
     * Sets the config store persistence class
     * @param className
     */
    public void setConfigStoreClass(String className) {
        try {
            Args.checkForNull(className);
            // FSConfigStore is mapped to its persistence class
            if (className.equals(FSConfigStore.class.getName())) {
                configStoreClass = FSConfigPersistence.class.getName();
                return;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        configStoreClass = className;
    }

    /**
     * Connection string to the config store
     */
	public void setConnectionString(String value) {
	    Args.checkForNull(value);
		this.connectionString = value;
	}
	/**
	 * Connection secret which authorizes the connection to the config store
	 * @return the decrypted connection secret, or an empty string if none is set or it cannot be decrypted.
	 */
	public String getConnectionSecret () {
	    try {
	        if (this.connectionSecret == null || this.connectionSecret.isEmpty()) {
	            return "";
	        }
            try {
                return cryptographer.decrypt(this.connectionSecret);
            } catch (Exception e) {
                return "";
            }
	    } catch (Exception e) {
	        throw e;
	    }
	}
	/**
	 * Connection secret which authorizes the connection to the config store.
	 * The value is stored encrypted; an empty value is ignored.
	 * @param value the value of the connection secret
	 */
	public void setConnectionSecret(String value) {
	    try {
	        Args.checkForNull(value);
    	    if (value.isEmpty()) {
    	        return;
    	    }
	    } catch (Exception e1) {
	        throw e1;
	    }
        try {
            this.connectionSecret = cryptographer.encrypt(value);
        } catch (Exception e) {}
	}
    /**
     * Sets the site stamp for this config store connection.
     */
	public void setSiteStamp(String stamp) {
		this.siteStamp = stamp;
	}
    /**
     * Site stamp of this config store connection.
     */
	public String getSiteStamp() {
		return this.siteStamp;
	}
	/**
	 * The class used to manage persistence of this config store's contents
	 */
    public String getConfigStoreClass() {
        return configStoreClass;
    }

	/**
	 * Converts the values of this ConfigStoreConnection to a Properties instance. 
	 * @return  Properties instance containing values of the variables in this instance.
	 */
	public Properties toProperties () {
	    Properties prop = new Properties();
	    try {
            prop.setProperty(STRINGS[41], this.storeType.toString());
            if (this.configStoreClass != null) {
                prop.setProperty(STRINGS[46], this.configStoreClass);
            }
            if (this.connectionString != null) {
                prop.setProperty(STRINGS[45], this.connectionString);
            }
            if (this.connectionSecret != null) {
                prop.setProperty(STRINGS[42], this.connectionSecret);
            }
	    } catch (IllegalArgumentException e) {
	        throw e;
	    }
        try {
            prop.setProperty(STRINGS[47], this.localRepositoryPath);
            if (this.status != null) {
                prop.setProperty(STRINGS[43], this.status);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (this.lockType != null) {
                prop.setProperty(STRINGS[44], this.lockType);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
		return prop;
	}

    /**
     * Writes the values of this instance to a file for persistence.
     * @param fileSpec the file path of the XML file to write
     * @throws IOException if the file cannot be successfully written to.
     */
    public void writeToFile(String fileSpec) throws IOException {
        Args.checkForNull(fileSpec);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream (fileSpec, false);
            this.toProperties().storeToXML(fos, STRINGS[48]);
            fos.flush();
          } finally {
              // Close the stream
              try {
                  if (fos != null) {
                      fos.flush();
                      fos.close();
                  }
              } catch (Exception e) {}
          }
    }

    /**
     * Returns a human-friendly location string for the config store
     */
    public String getLocationString() {
        String locationString = this.getConnectionString();
        if (this.storeType.equals(ConfigStoreType.AMAZON)) {
            locationString = STRINGS[49] + this.getConnectionString();
        }
        return locationString;
    }
    /**
	 * Converts the values of a ConfigStoreConnection to a JSONObject instance without the connection secret. 
	 * @param storeConnInfo the connection to convert.
	 * @return  JSONObject instance containing values of the variables in the connection.
	 */
	public static JSONObject toJSON (ConfigStoreConnection storeConnInfo) {
	    return toJSON (storeConnInfo, false);
	}

	/**
     * Converts the values of a ConfigStoreConnection to a JSONObject instance, including the class name. 
     * @param storeConnInfo the connection to convert.
     * @param includeConnSecret whether the decrypted connection secret is included.
     * @return  JSONObject instance containing values of the variables in the connection.
     */
	public static JSONObject toJSON (ConfigStoreConnection storeConnInfo, boolean includeConnSecret) {
	    return toJSON (storeConnInfo, includeConnSecret, true);
	}

	/**
	 * Converts the values of a ConfigStoreConnection to a JSONObject instance. 
	 * @param storeConnInfo the connection to convert.
	 * @param includeConnSecret whether the decrypted connection secret is included.
	 * @param longStoreClass whether the config store class name is included.
	 * @return  JSONObject instance containing values of the variables in the connection.
	 */
	public static JSONObject toJSON (ConfigStoreConnection storeConnInfo, boolean includeConnSecret, boolean longStoreClass) {
	    Args.checkForNull(storeConnInfo);
	    JSONObject storeConnObj = new JSONObject();
        try {
            storeConnObj.put(STRINGS[56], storeConnInfo.getType());
            storeConnObj.put(STRINGS[52], storeConnInfo.getConnectionString());
            if (includeConnSecret) {
                if (storeConnInfo.getConnectionSecret() != null) {
                    storeConnObj.put(STRINGS[57], storeConnInfo.getConnectionSecret());
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (longStoreClass) {
                storeConnObj.put(STRINGS[51], storeConnInfo.getConfigStoreClass());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (storeConnInfo.getLocalRepositoryPath() != null) {
                storeConnObj.put(STRINGS[58], storeConnInfo.getLocalRepositoryPath());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (storeConnInfo.getSiteStamp() != null) {
                storeConnObj.put(STRINGS[55], storeConnInfo.getSiteStamp());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (storeConnInfo.getStatus() != null) {
                storeConnObj.put(STRINGS[54], storeConnInfo.getStatus());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (storeConnInfo.getLockType() != null) {
                storeConnObj.put(STRINGS[53], storeConnInfo.getLockType());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
		return storeConnObj;
	}

	/**
	 * Converts a JSON string representation of a ConfigStoreConnection object
	 * to a ConfigStoreConnection object. 
	 * @param jsonStoreConn a valid ConfigStoreConnection json object in a string format
	 * @return ConfigStoreConnection instance from the json representation.
	 * @throws Exception if the json string cannot be converted to a ConfigStoreConnection object.
	 */
	public static ConfigStoreConnection fromJSONString(String jsonStoreConn) throws Exception {
	    Args.checkForNull(jsonStoreConn);
	    JSONObject json = new JSONObject(jsonStoreConn);
	    ConfigStoreConnection connObj = null;
	    try {
    	    String configStoreType = "";
            if (json.has(STRINGS[17])) {
                configStoreType = json.getString(STRINGS[2]);
            } else {
                throw new Exception (AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(STRINGS[4]).message());
            }
            String connectionString = "";
            if (json.has(STRINGS[11])) {
                connectionString = json.getString(STRINGS[5]);
            } else {
                throw new Exception (AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(STRINGS[18]).message());
            }
            ConfigStoreType type = null;
            try {
                type = ConfigStoreType.valueOf(configStoreType);
            } catch (Exception e) {
                String types = "";
                for (ConfigStoreType aType : ConfigStoreType.values()) {
                    types += aType + STRINGS[8];
                }
                throw new Exception (AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(STRINGS[3], types).message());
            }
            connObj = new ConfigStoreConnection(type);
            connObj.setConnectionString(connectionString);
            if (json.has(STRINGS[6])) {
                connObj.setConnectionSecret(json.getString(STRINGS[15]));
            }
	    } catch (Exception e) {
	        throw e;
	    }
		try {
			if (json.has(STRINGS[16])) {
				connObj.setLockType(json.getString(STRINGS[12]));
			}
		} catch (Exception e) {
			throw e;
		}
	    try {
            if (json.has(STRINGS[19])) {
                connObj.setConfigStoreClass(json.getString(STRINGS[1]));
            }
        } catch (Exception e) {
            throw e;
        }
	    try {    
	        if (json.has(STRINGS[13])) {
	            connObj.setSiteStamp(json.getString(STRINGS[14]));
	        }
	    } catch (Exception e) {
	        throw e;
	    }
        try {    
            if (json.has(STRINGS[9])) {
                connObj.setStatus(json.getString(STRINGS[20]));
            }
        } catch (Exception e) {
            throw e;
        }
        try {    
            if (json.has(STRINGS[10])) {
                connObj.setLocalRepositoryPath(json.getString(STRINGS[7]));
            }
        } catch (Exception e) {
            throw e;
        }
		return connObj;
	}

    /**
     * Returns <code>true</code> if the other object is a ConfigStoreConnection with the same location
     * of the configuration store (connection string)
     */
    @Override
    public boolean equals (Object other) {
        try {
            if (! (other instanceof ConfigStoreConnection)) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        ConfigStoreConnection otherStoreConn = (ConfigStoreConnection) other;
        try {
            // If stores have different config store persistence abstraction
            // classes, then they are not equal, so return false
            if (!StringUtils.equalsIgnoreCase(otherStoreConn.getConfigStoreClass(), this.configStoreClass)) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            if (this.getType() != otherStoreConn.getType()) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        switch (this.getType()) {
        case FILESYSTEM:
            try {
                if (FSConfigPersistence.class.getName().equals(this.getConfigStoreClass())) {
                    if (!this.getConfigStoreClass().equals(otherStoreConn.getConfigStoreClass())) {
                        break;
                    }
                    try {
						if (this.getSiteStamp() == null) {
							break;
						}
					} catch (IllegalArgumentException e2) {
						throw e2;
					}
					// Check whether existing site folder contains a site stamp file
    		        try {
                        File localStampFile = new File(getConnectionString() + File.separator + STRINGS[24]
                                + File.separator + this.getSiteStamp() + STRINGS[23]);
                        // Return false if site stamp is missing
                        if (!localStampFile.exists()) {
                            return false;
                        }
					} catch (IllegalArgumentException e1) {
						throw e1;
					}
                	// Check whether site stamp file is found in the other connection location
    		        try {
	                    File otherStampFile = new File(otherStoreConn.getConnectionString() + File.separator
	                            + STRINGS[21] + File.separator + this.getSiteStamp() + STRINGS[22]);
	                    // Return false if site stamp is missing
	                    if (!otherStampFile.exists()) {
	                        return false;
	                    }
	                    return true;
    		        } catch (IllegalArgumentException e) {
    		            throw e;
    		        }
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
            break;
        default:
            break;
        }
        // Otherwise default to a simple string match on the connection string.
        try {
            if (!StringUtils.equalsIgnoreCase(otherStoreConn.getConnectionString(), this.connectionString))
                return false;
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return true;
    }

    /**
     * Returns <code>true</code> if the other config store is in the same location
     * as this config store.
     *
     * @throws Exception if the locations of the two config stores cannot be compared.
     */
    public boolean isSameLocation(ConfigStoreConnection otherStore) throws Exception {
        try {
            if (this.storeType != otherStore.getType()) {
                return false;
            }
        } catch (Exception e1) {
            throw e1;
        }
        try {
            switch (this.getType()) {
            case AMAZON:
            case AZURE:
                try {
                    if (!otherStore.getConnectionString().equalsIgnoreCase(this.connectionString))
                        return false;
                    if (!otherStore.getConnectionSecret().equalsIgnoreCase(this.getConnectionSecret()))
                        return false;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case FILESYSTEM:
                return FileUtil.isSameDirectory(this.connectionString, otherStore.getConnectionString());
            default:
                return false;
            }
        } catch (Exception e) {
            throw e;
        }
        return true;
    }
}
