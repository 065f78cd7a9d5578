// Stand-in for the engine's memory stream: the bytes of a binary message.
package com.esri.arcgis.system;

import java.util.Arrays;

public class MemoryBlobStream implements IStream, IMemoryBlobStream2, IDocumentVersion {
	byte[] data = new byte[0];

	public void importFromMemory(byte[] data, int count) {
		this.data = Arrays.copyOf(data, count);
	}

	public void getMemory(byte[][] data, int[] count) {
		data[0] = this.data;
		count[0] = this.data.length;
	}

	public void setDocumentVersion(int version) {
	}
}
