// Stand-in for the engine's memory stream interface; getMemory hands back the bytes and their count in one-element holders.
package com.esri.arcgis.system;

public interface IMemoryBlobStream2 {
	void importFromMemory(byte[] data, int count);

	void getMemory(byte[][] data, int[] count);
}
