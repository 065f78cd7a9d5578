/*
 * Manages relational catalog services in the admin layer. It encrypts and decrypts the datastore
 * attribute values in their JSON properties, builds full service names and REST cache keys, and
 * clears the cached entries of feature services that depend on a catalog service. It also reads a
 * datastore type id and a portal item id from service JSON and the config store. One instance is
 * created lazily, but the config store is a static field shared by instance and static methods.
 * Key strings come from a lookup table built in the static initializer.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

public class ServiceManagerImpl {

	protected Logger _logger =  LoggerFactory.getAdminLogger(
    		PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());	
	private static final String[] lookupStrings;
	private static final String unusedStringB;
	private static final String unusedStringA;
	private static final String unusedStringC;
	/**
	 * Shared by all callers: initialize or getInstance writes it, and the static
	 * getRelationalCatalogPortalItemID reads it, so one of those must run first.
	 */
	private static ConfigStore configStore;

  public void initialize(ConfigStore configStore){
    this.configStore = configStore;
  }

  /**
   * The JVM initializes this holder class only on first access, so exactly one instance is
   * created, lazily and without explicit locking.
   */
  private static class SingletonHolder { 
      private static final ServiceManagerImpl INSTANCE = new ServiceManagerImpl();
  }

  public static ServiceManagerImpl getInstance() {
	// Only fills the store when it is still unset, so a store passed earlier to initialize is
	// kept.
	if(configStore == null){
		configStore = SiteManager.getInstance().getConfigStore();
	}
    return SingletonHolder.INSTANCE;
  }

  private ServiceManagerImpl() {
    
  }

  /**
   * Only a RelationalCatalogServer service gets past the two early returns. For each dependent
   * feature service listed by the site's service manager, the REST cache is cleared twice: once by
   * service name and once by its computed cache key.
   */
  public void clearCachedDependentFeatureServices(String folderPath, Service service) throws Exception {
    String fullServiceName = getServiceFullName(folderPath,service.getName());
    String featureServiceName = null;
    String featureServiceRestCacheKey = null;
    String featureServiceFullName = null;
    String featureServiceType = GISServiceTypes.FeatureServer.toString();
    try {
      String relationalCatalogServiceRestCacheKey = getServiceCacheKey(fullServiceName, service.getType());
      // A null key means the type is neither FeatureServer nor RelationalCatalogServer, so there
      // is no cache entry to clear.
      if (relationalCatalogServiceRestCacheKey == null) {
        return;
      }
	  _logger.debug(lookupStrings[8] + relationalCatalogServiceRestCacheKey);
      // A FeatureServer has a non-null key but stops here, because only catalog services have
      // dependents to clear.
      if (!service.getType().equals(GISServiceTypes.RelationalCatalogServer.toString())) {
        return;
      }
      // The dependency lookup key is the full name directly followed by the type string.
      JSONArray dependentFeatureServices = SiteManager.getInstance().getServiceManager().getDependentFeatureServices(fullServiceName + "" + service.getType());
      for (int i = 0; i < dependentFeatureServices.length(); i++) {
        JSONObject dependentFeatureService = dependentFeatureServices.getJSONObject(i);
        featureServiceFullName = dependentFeatureService.getString(lookupStrings[9]);
        featureServiceName = dependentFeatureService.getString(lookupStrings[7]);
        RestConfigManager.clearRestCache(featureServiceFullName, featureServiceName, featureServiceType);
        featureServiceRestCacheKey = getServiceCacheKey(getServiceFullName(featureServiceFullName,featureServiceName), featureServiceType);
        RestConfigManager.clearRestCache(featureServiceFullName, featureServiceRestCacheKey, featureServiceType);
      }
    } catch (Exception e) {
      throw e;
    }
  }
  
  /**
   * Changes the service's own JSON properties in place. Nothing is encrypted when the properties
   * are null or the datastore type key is not registered.
   */
  public void encryptRelationalCatalogServiceUserProperties(Service service) throws JSONException,AdminException {
    JSONObject jsonProperties = service.getJsonProperties();
    if(jsonProperties != null){
    	JSONObject relationalCatalogDetails = jsonProperties.getJSONObject(lookupStrings[13]);
    	if(relationalCatalogDetails != null){
    		String dataSourceDefinitionKey = relationalCatalogDetails.getString(lookupStrings[12]);
    		RelationalDatastoreType relationalDatastoreType =
    				SiteManager.getInstance().getRelationalDatastoreTypeManager().
    					getRegisteredRelationalDatastoreType(dataSourceDefinitionKey);
    		if(relationalDatastoreType != null){
    			JSONArray dataStoreAttributeValues = relationalCatalogDetails.getJSONArray(lookupStrings[15]);
    			for(int i = 0; i < dataStoreAttributeValues.length(); i++){
    				JSONObject attribute = (JSONObject)dataStoreAttributeValues.get(i);
        			try{
        				// This attribute test is checked before the registered type's
        				// encrypted-property rule, and each branch reads and writes its own pair
        				// of keys.
        				if(attribute.getString(lookupStrings[10]).equals(
        						lookupStrings[18])){
        					attribute.put(lookupStrings[19],KeyUtil.encryptKey(attribute.getString(lookupStrings[14]),true));
        				}else if(relationalDatastoreType.isPropertyEncrypted(attribute.getString(lookupStrings[16]))){
        					attribute.put(lookupStrings[17],KeyUtil.encryptKey(attribute.getString(lookupStrings[11]),true));
        				}
        			}catch(JSONException e){	
        				throw e;
        			}
    			}
    		}
    	}
    }
    
  }
  
	/**
	 * Works on a freshly parsed copy and returns it serialized, so the caller's string is not
	 * changed.
	 */
	public String decryptRelationalCatalogServiceUserProperties(String userProperties) throws Exception{	
		JSONObject userPropertiesObj = new JSONObject(userProperties);		
		_logger.debug(lookupStrings[25] + 
				userPropertiesObj.getString(lookupStrings[20]));
		JSONObject relationalCatalogDetails = userPropertiesObj.getJSONObject(lookupStrings[23]);
		if(relationalCatalogDetails != null)	
		{
			JSONObject dataSourceDetails = relationalCatalogDetails.getJSONObject(lookupStrings[29]);
			if(dataSourceDetails != null)
			{
				RelationalDatastoreType relationalDatastoreType =
    				SiteManager.getInstance().getRelationalDatastoreTypeManager().
    					getRegisteredRelationalDatastoreType(dataSourceDetails.getString(lookupStrings[22]));
				JSONArray dataStoreAttributeValues = dataSourceDetails.getJSONArray(lookupStrings[27]);	
				if(dataStoreAttributeValues != null){
					for(int i = 0; i < dataStoreAttributeValues.length(); i++){
						JSONObject attribute = (JSONObject)dataStoreAttributeValues.get(i);
						try{	
							// Because && binds tighter than ||, the first test decrypts even when
							// the datastore type is not registered. The null check only guards the
							// isPropertyEncrypted call.
							if(attribute.getString(lookupStrings[26]).equals(
								lookupStrings[30]) || relationalDatastoreType != null &&
								relationalDatastoreType.isPropertyEncrypted(
								attribute.getString(lookupStrings[24]))){
								attribute.put(lookupStrings[28],
									KeyUtil.decryptKey(attribute.getString(lookupStrings[21])));
							}		
						}catch(Exception e){
							throw e;
						}
					}
				}
			}
		}	
		return userPropertiesObj.toString();
	}
 
  /**
   * Example: folder "A" and service "B" give "AB". A null or empty folder gives just "B".
   */
  public String getServiceFullName(String folderPath, String serviceName) {
	  if(folderPath != null && folderPath.length() > 0 && 
			  !folderPath.equalsIgnoreCase("")) {
		  return folderPath + "" + serviceName;
	  }else {
		  return serviceName;
	  }
  }
   
  /**
   * Returns the type's table prefix followed by the full name for FeatureServer or
   * RelationalCatalogServer. Any other type gives null.
   */
  public String getServiceCacheKey(String serviceFullName, String serviceType) {
    String serviceCacheKey = null;
    if (serviceType.equals(GISServiceTypes.FeatureServer.toString())) { 
      serviceCacheKey = lookupStrings[31] + serviceFullName;
    } else if (serviceType.equals(GISServiceTypes.RelationalCatalogServer.toString())) { 
      serviceCacheKey = lookupStrings[32] + serviceFullName;
    }
    return serviceCacheKey;
  }
  
 /*
  * The relational datastore type id will be returned if the enclosing objects exist, otherwise null
  */
  public static String getRelationalTypeId(JSONObject service) throws JSONException
  {
	  JSONObject settings = null;
	  JSONObject feature = null;
	  String id = null;
	  if(service != null)
	  {
		  // Each level is read with the opt accessors and checked for null, so a missing level
		  // leaves id null instead of throwing.
		  settings = service.optJSONObject(lookupStrings[0]);
		  if(settings != null)
		  {
			  feature = settings.optJSONObject(lookupStrings[2]);
			  if(feature != null)
			  {
				  id = feature.optString(lookupStrings[1]);
			  }
		  }
	  }
	  return id;
  }
  
  /**
   * Splits the pathname at the last match of the search string and requires the tail to equal the
   * RelationalCatalogServer type name. It splits the head again into a folder and a service name,
   * loads that service, and scans its portal items. The result is null when the name is empty, the
   * tail does not match, or no service, properties or matching item is found.
   */
  public static String getRelationalCatalogPortalItemID(String appModelsPathname) throws AdminException 
  {  		
	  int lastIndexOf;
	  String accessAppModelPath = "";
	  String servCompName = "";
	  String servFolder = "";
	  Service service = null;
	  PortalProperties portalProperties = null;
	  JSONArray items = null;
	  JSONObject json = null;
	  String portalPropertyType = null;
	  String itemID = null;
	  if(!appModelsPathname.isEmpty())
	  {		
		  lastIndexOf = appModelsPathname.lastIndexOf("");
		  // An index of 0 or less skips the lookup and returns null.
		  if(lastIndexOf > 0)
		  {
			  servCompName = appModelsPathname.
					  substring(lastIndexOf+1);
			  if(servCompName.equals(
					  GISServiceTypes.RelationalCatalogServer.toString()))
			  {			  			
				  accessAppModelPath = 
						  appModelsPathname.substring(0, lastIndexOf);
				  lastIndexOf = accessAppModelPath.lastIndexOf("");
				  servFolder = accessAppModelPath.substring(0, lastIndexOf); 
				  accessAppModelPath = accessAppModelPath.substring(lastIndexOf+1);
				  // Needs configStore to be set already; see getInstance and initialize.
				  service = configStore.getService(servFolder, 
						  accessAppModelPath, servCompName);
				  if(service != null)
				  {
					  portalProperties = service.getPortalProperties();
					  if(portalProperties != null)
					  {
						  items = portalProperties.optJSONArray(lookupStrings[3]);
						  if(items != null)
						  {
							  for(int i = 0; i < items.length(); i++)
							  {
								  json = items.getJSONObject(i);
								  portalPropertyType = json.optString(lookupStrings[6]);
								  if(portalPropertyType != null)
								  {
									  // An item matches by the catalog type name or by a second
									  // table value.
									  if(portalPropertyType.equals(
											  GISServiceTypes.RelationalCatalogServer.toString()) ||
							    			  portalPropertyType.equals(lookupStrings[5]))
									  {
										  itemID = json.optString(lookupStrings[4]);
										  // Only the first matching item's id is returned.
										  break;
									  }		  					  
							  		}
							  }
						  }
					  }
				  }
			  }
		  }
		}
		return itemID;
	}

	static {
		unusedStringA = decryptString("");
		unusedStringB = decryptString("");
		unusedStringC = decryptString("");
		// Filled completely before being published through the final field.
		String[] lookupTable = new String[33];
		lookupTable[0] = decryptString("");
		lookupTable[1] = decryptString("");
		lookupTable[2] = decryptString("");
		lookupTable[3] = decryptString("");
		lookupTable[4] = decryptString("");
		lookupTable[5] = decryptString("");
		lookupTable[6] = decryptString("");
		lookupTable[7] = decryptString("");
		lookupTable[8] = decryptString("");
		lookupTable[9] = decryptString("");
		lookupTable[10] = decryptString("");
		lookupTable[11] = decryptString("");
		lookupTable[12] = decryptString("");
		lookupTable[13] = decryptString("");
		lookupTable[14] = decryptString("");
		lookupTable[15] = decryptString("");
		lookupTable[16] = decryptString("");
		lookupTable[17] = decryptString("");
		lookupTable[18] = decryptString("");
		lookupTable[19] = decryptString("");
		lookupTable[20] = decryptString("");
		lookupTable[21] = decryptString("");
		lookupTable[22] = decryptString("");
		lookupTable[23] = decryptString("");
		lookupTable[24] = decryptString("");
		lookupTable[25] = decryptString("");
		lookupTable[26] = decryptString("");
		lookupTable[27] = decryptString("");
		lookupTable[28] = decryptString("");
		lookupTable[29] = decryptString("");
		lookupTable[30] = decryptString("");
		lookupTable[31] = decryptString("");
		lookupTable[32] = decryptString("");
		lookupStrings = lookupTable;
		// Leaves the store unset so the first getInstance call fetches it from SiteManager.
		configStore = null;
	}

	// Removes the XOR mask from a string constant; the key repeats every five characters.
	private static String decryptString(String encrypted)
	{
		// Works on a copy of the characters, so the argument is not changed.
		char[] decryptedChars = encrypted.toCharArray();
		int index = 0;
		while (index < decryptedChars.length)
		{
			int determinedValue;
			// Example: index 7 gives 7 % 5 = 2, so that character is XORed with 0x20.
			switch(index % 5)
			{
			case 0: 
				determinedValue = 0x78;
				break;
			case 1:
				determinedValue = 0x3;
				break;
			case 2: 
				determinedValue = 0x20;
				break;
			case 3: 
				determinedValue = 0x1c;
				break;
			default:
				determinedValue = 0x72;
				break;
			}
			// XOR undoes itself, so applying the same mask twice returns the starting character.
			decryptedChars[index] = (char)(decryptedChars[index] ^ determinedValue);
			index++;
		}
		// Interned so equal results share one String instance.
		return (new String(decryptedChars)).intern();
	}
}
