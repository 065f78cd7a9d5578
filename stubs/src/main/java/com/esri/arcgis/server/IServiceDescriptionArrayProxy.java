// Stand-in for the engine's array of service descriptions; its text form lists them.
package com.esri.arcgis.server;

import java.util.ArrayList;
import java.util.List;

public class IServiceDescriptionArrayProxy implements IServiceDescriptionArray {
	private final List<IServiceDescription3> descriptions = new ArrayList<IServiceDescription3>();

	public IServiceDescriptionArrayProxy(String name, String iid, Object reference) {
	}

	public void add(IServiceDescription3 description) {
		descriptions.add(description);
	}

	public String toString() {
		return descriptions.toString();
	}
}
