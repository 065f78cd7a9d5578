// Stand-in for the engine's service description interface of the service catalog.
package com.esri.arcgis.server;

public interface IServiceDescription3 {
	void setName(String name);

	void setType(String type);

	void setDescription(String description);

	void setCapabilities(String capabilities);

	void setURL(String url);

	void setParentType(String parentType);
}
