/*
 * Keeps one TypeManager per provider name in a static concurrent map. The first request for a name
 * scans that provider's folder and fills the maps, and later requests reuse the result. Lookups
 * are plain map reads, with extension types keyed as "<service type>/<extension name>". A
 * definition that fails to parse or build aborts construction with an IllegalStateException naming
 * the file, and no manager is cached for that provider.
 */
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * The types of one provider, read once from the definitions in {@code <framework>/types/<provider>}: one XML
 * document each, {@value #PROVIDER_DEFINITION} for the provider itself, an extension type where the definition
 * names its parent service type, else a service type.
 */
public class TypeManager {
	public static final String PROVIDER_DEFINITION = "provider.xml";
	private static final Map<String, TypeManager> managers = new ConcurrentHashMap<String, TypeManager>();
	private final Map<String, ServiceTypeInfo> serviceTypes = new HashMap<String, ServiceTypeInfo>();
	private final Map<String, ExtensionTypeInfo> extensionTypes = new HashMap<String, ExtensionTypeInfo>();
	private ProviderInfo providerInfo;

	public static TypeManager getTypeManager() {
		return getTypeManager("");
	}

	public static TypeManager getTypeManager(String provider) {
		// computeIfAbsent runs the constructor at most once per name while other callers for that
		// key wait. A constructor exception leaves the name unmapped, so the next call scans the
		// folder again.
		return managers.computeIfAbsent(provider, TypeManager::new);
	}

	private TypeManager(String provider) {
		File dir = new File(PathFinder.getFrameworkDir(), "types" + File.separator + provider);
		// listFiles gives null when the folder is missing or unreadable, and that case yields a
		// manager with no types and a null providerInfo.
		File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
		for (File file : files == null ? new File[0] : files) {
			try {
				Element definition = XMLUtil.openXMLDocument(file.getPath()).getDocumentElement();
				// The file name is checked first, so provider.xml is never stored as a type, even
				// if it names a parent service type.
				if (file.getName().equals(PROVIDER_DEFINITION)) {
					providerInfo = new ProviderInfo(definition);
				} else if (XMLUtil.getChildElement(definition, TypeInfo.TAG_PARENT_SERVICE_TYPE, false) != null) {
					ExtensionTypeInfo eti = new ExtensionTypeInfo(definition);
					// Example: extension KmlServer of MapServer is stored under
					// "MapServer/KmlServer", the same key that getExtensionTypeInfo builds.
					extensionTypes.put(eti.getParentServiceType() + '/' + eti.getName(), eti);
				} else {
					ServiceTypeInfo sti = new ServiceTypeInfo(definition);
					// A later file with the same type name replaces the earlier one, and listFiles
					// promises no order.
					serviceTypes.put(sti.getName(), sti);
				}
			} catch (Exception e) {
				throw new IllegalStateException(file.getPath(), e);
			}
		}
	}

	public ServiceTypeInfo getServiceTypeInfo(String serviceType) {
		return serviceTypes.get(serviceType);
	}

	public ExtensionTypeInfo getExtensionTypeInfo(String serviceType, String extensionType) {
		return extensionTypes.get(serviceType + '/' + extensionType);
	}

	/**
	 * Ignores this instance and goes through the cache, so it may build another provider's
	 * manager.
	 */
	public ProviderInfo getProviderInfo(String provider) {
		return getTypeManager(provider).providerInfo;
	}
}
