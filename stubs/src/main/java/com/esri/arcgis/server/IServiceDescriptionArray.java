// Stand-in for the engine's array of service descriptions.
package com.esri.arcgis.server;

public interface IServiceDescriptionArray {
	void add(IServiceDescription3 description);
}
