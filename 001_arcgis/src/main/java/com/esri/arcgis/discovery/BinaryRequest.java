/*
 * Holds a raw byte payload on top of the target, URL, folder, credential and environment
 * properties that every Request carries.
 */
package com.esri.arcgis.discovery;

/** A request that carries a binary message. */
public class BinaryRequest extends Request {
	private static final long serialVersionUID = 1L;
	private byte[] binaryRequest;

	public BinaryRequest(RequestTarget target) {
		super(target);
	}

	public byte[] getBinaryRequest() {
		return binaryRequest;
	}

	public void setBinaryRequest(byte[] binaryRequest) {
		this.binaryRequest = binaryRequest;
	}
}
