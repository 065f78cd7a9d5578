package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

/**
 * A factory method and util class for generating service names/lookup names
 */
public class ServiceNameBuilder { 


	/**
	 * The default name of the separator used in JNDI names.
	 */
	public static final String JNDI_NAME_SEPARATOR = "";

	/**
	 * The default name of the suffix, used after the folder component
	 * in the name of a hosting container
	 */
	public static final String SERVICES = "services";
	/** Default name of the namespace prefix used when building JNDI names */
	public static final String ESRI = "esri";

	/** name of the catalog service */
	public static final String CATALOG_SERVICE_JNDI_NAME = "esri/util/ServiceCatalog";
	/** name of the cache manager */
	public static final String CACHE_MANAGER_JNDI_NAME = "esri/util/CacheManager";
	// characters not allowed in a service name
	private final static char[] validServiceNameChars = new char[] { 

	};
	// characters not allowed in a folder name
	private final static char[] validFolderNameChars = new char[] { 

	};

	// strings decoded when the class is loaded
	private static final String[] STRINGS;

	static {
		String[] encoded = { "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int index = 0;
			while (index < chars.length) {
				int mask;
				switch (index % 5) {
				case 0:
					mask = 43;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 15;
					break;
				case 3:
					mask = 92;
					break;
				default:
					mask = 78;
					break;
				}
				chars[index] = (char) (chars[index] ^ mask);
				index++;
			}
			decoded[n] = new String(chars).intern();
		}
		STRINGS = decoded;
	}
	
	/**
	 * return the service lookup name to be used with the naming context for
	 * service instances. This method will append the service type indicator to
	 * the name.
	 * 
	 * @param folderName
	 * @param svcName
	 * @param svcType
	 * @return the lookup name
	 */
	public static String getServiceLookupName(String folderName, String svcName,
			String svcType) {

		// If the user supplied folder name is NULL or empty/blank folder name
		// then set folder name to NULL
		folderName = folderName == null || folderName.equalsIgnoreCase("") || folderName.equalsIgnoreCase("")
				? null
				: folderName;

		if (svcType.equalsIgnoreCase(STRINGS[3])) {
			return getServiceCatalogName();
		}
		String lookupName = STRINGS[2];

		// add the folder name if any
		if (folderName != null)
			lookupName += folderName + JNDI_NAME_SEPARATOR;
		// add the service type
		lookupName += svcType.toString() + JNDI_NAME_SEPARATOR;
		// add the service name
		lookupName += svcName;

		return lookupName;
	}
	
	/**
	 * @return The name used in the JNDI tree for the service catalog
	 */
	public static String getServiceCatalogName() {
		return STRINGS[4];
	}

	/**
	 * @return The name used in the JNDI tree for the cache manager
	 */
	public static String getCacheManagerName() {
		return STRINGS[1];
	}

	/**
	 * Creates a new service name based on the folder where the ServiceObject
	 * is to be created, the service name and the service type.
	 * 
	 * @param folderName
	 * @param svcName
	 * @param svcType
	 * @return the fully qualified service name
	 */
	public static String buildFQServiceName(String folderName,
			String svcName, String svcType) {
		Args.checkForNull(svcName);

		StringBuilder fqSvcName = new StringBuilder();

		// add the folder name
		if ((folderName != null) && (!folderName.equals("") && !folderName.equals(""))) {
			fqSvcName.append(folderName).append(JNDI_NAME_SEPARATOR);
		}

		// add the svcName
		fqSvcName.append(svcName);

		// add the svcType
		if ((svcType != null) && !svcType.equals("")) {
			fqSvcName.append(JNDI_NAME_SEPARATOR).append(svcType);
		}
		return fqSvcName.toString();
	}

	/**
	 * Takes the separate folder/servicename/servicetype name component strings
	 * to build a name that can be used in a Map collection as a key. Case is
	 * ignored. It is the same as buildFQServiceName and calling toLowerCase on
	 * the result.
	 * 
	 * @param folderName
	 * @param svcName
	 * @param svcType
	 * @return the lower case fully qualified service name
	 */
	public static String buildFQServiceNameKey(String folderName,
			String svcName, String svcType) {
		return buildFQServiceName(folderName, svcName, svcType).toLowerCase();
	}

	/**
	 * 
	 * Takes the separate folder/servicename/servicetype name component strings
	 * and builds a name in the classic format.
	 * 
	 * @param folderName
	 * @param svcName
	 * @param svcType
	 * @return the classic fully qualified service name
	 */
	public static String buildClassicFQServiceName(String folderName,
			String svcName, String svcType) {

		String classicFQSvcName = "";

		if ((folderName != null) && (!folderName.equals("") && !folderName.equals(""))) {
			classicFQSvcName += folderName + "";
		}
		// add the svcName
		classicFQSvcName += svcName;

		// add the svcType
		if ((svcType != null) && !svcType.equals("")) {
			classicFQSvcName += "" + svcType;
		}
		return classicFQSvcName;
	}

	/**
	 * Splits the given fully-qualified service name in the classic format
	 * into its constituent parts
	 * 
	 * @param fqSvcName
	 * @return String[0] will be the folder name (or null, if none), String[1]
	 *         will be the service name (required), String[2] will be the
	 *         servicetype (or null if none).
	 */
	public static String[] splitClassicFQServiceName(String fqSvcName) {

		String[] compNames = new String[3];

		String[] split = fqSvcName.split(STRINGS[0]);
		if (split.length == 2) {
			compNames[2] = split[1];
		}

		String[] split2 = split[0].split("");
		if (split2.length == 2) {
			compNames[0] = split2[0];
			compNames[1] = split2[1];
		} else {
			compNames[1] = split2[0];
		}
		return compNames;
	}

	/**
	 * Splits the given service lookup name (fq service name) into its constituent parts
	 * 
	 * @param svcLookupName
	 * @return String[0] will be the folder name (or null, if none), String[1]
	 *         will be the service name (required), String[2] will be the
	 *         servicetype (or null if none).
	 */
	public static String[] splitServiceLookupName(String svcLookupName) {

		String[] compNames = new String[3];

		// a lookup name with a folder yields a String[5]
		// where split[2] will have the folder name,
		// split[3] will have the service type,
		// split[4] will have the service name
		String[] split = svcLookupName.split(JNDI_NAME_SEPARATOR);
		if (split.length == 4) { // root
			compNames[1] = split[3]; // service name
			compNames[2] = split[2]; // service type
		} else if (split.length == 5) { // folder
			compNames[0] = split[2]; // folder
			compNames[1] = split[4]; // service name
			compNames[2] = split[3]; // service type
		}
		return compNames;
	}

	/**
	 * 
	 * Ensures a service name is non-empty and contains no illegal characters
	 * 
	 * @param serviceName
	 * @throws Exception
	 */
	public static void validateServiceName(String serviceName) throws Exception {
		try {
			validateChars(serviceName, ServiceNameBuilder.validServiceNameChars);
		} catch (Exception e) {
			throw new Exception(
					CommonLogCode.INVALID_SVC_NAME.params(e.getMessage()).message());
		}
	}
	
	/**
	 * Ensures a folder name is non-empty and contains no illegal characters
	 * 
	 * @param folderName
	 * @throws Exception
	 */
	public static void validateFolderName(String folderName) throws Exception {
		try {
			// Dont do any validation for blank folder names
			if(folderName.equalsIgnoreCase("")){
				return;
			}
			validateChars(folderName, ServiceNameBuilder.validFolderNameChars);
		} catch (Exception ex) {
			throw new Exception(
					CommonLogCode.INVALID_FOLDER_NAME.params(ex.getMessage()).message());
		}
	}

	/**
	 * Validates a name (non-empty and no illegal character)
	 * 
	 * @param s
	 * @param verifyChars
	 * @throws Exception
	 */
	private static void validateChars(String s, char[] verifyChars)
			throws Exception {
		if ((s == null) || (s.length() == 0)) {
			throw new Exception(CommonLogCode.EMPTY_NAME.message());
		}

		for (int i = 0; i < s.length(); i++) {
			char current = s.charAt(i);
			for (int j = 0; j < verifyChars.length; j++) {
				if (verifyChars[j] == current) {
					throw new Exception(
							(CommonLogCode.ILLEGAL_CHAR_IN_NAME.params((Character) verifyChars[j])).message());
				}
			}
		}
	}
}
