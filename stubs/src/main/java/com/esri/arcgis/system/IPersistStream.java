// Stand-in for the engine's interface of objects kept in a binary stream.
package com.esri.arcgis.system;

public interface IPersistStream {
	void load(IStream stream) throws Exception;

	void save(IStream stream, int clearDirty) throws Exception;
}
