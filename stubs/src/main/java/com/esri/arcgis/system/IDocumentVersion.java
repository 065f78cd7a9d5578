// Stand-in for the engine's document version interface.
package com.esri.arcgis.system;

public interface IDocumentVersion {
	void setDocumentVersion(int version);
}
