/*
 * An immutable folder, name and type triple that names a service. It converts to and from JSON,
 * and its identity is the getFQSN string. Because equals and hashCode both go through that string,
 * a null folder and an empty folder name the same service.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Objects;

/** The full name of a service: folder, name and type. */
public class FQServiceName {
	private final String folderName;
	private final String serviceName;
	private final String serviceType;

	public FQServiceName(String folderName, String serviceName, String serviceType) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}

	/** @return folder/name.type, or name.type for a service of the root folder */
	public String getFQSN() {
		String name = serviceName + "." + serviceType;
		// Example: folder "Maps", name "Roads", type "MapServer" gives "Maps/Roads.MapServer";
		// with a null or "" folder it gives "Roads.MapServer". A null name or type is concatenated
		// as the text "null".
		return folderName == null || folderName.isEmpty() ? name : folderName + "/" + name;
	}

	public static JSONObject toJSON(FQServiceName fqsn) {
		return new JSONObject().put("folderName", fqsn.folderName).put("serviceName", fqsn.serviceName).put("type",
				fqsn.serviceType);
	}

	public static FQServiceName fromJSONString(String json) {
		JSONObject fqsn = new JSONObject(json);
		// A missing key becomes null, and the type is read from the "type" key that toJSON writes.
		return new FQServiceName(fqsn.optString("folderName", null), fqsn.optString("serviceName", null),
				fqsn.optString("type", null));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FQServiceName && getFQSN().equals(((FQServiceName) o).getFQSN());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getFQSN());
	}

	@Override
	public String toString() {
		return getFQSN();
	}
}
