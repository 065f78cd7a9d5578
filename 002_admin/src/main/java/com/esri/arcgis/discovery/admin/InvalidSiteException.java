package com.esri.arcgis.discovery.admin;

/** This machine's site connection can't be read. */
public class InvalidSiteException extends AdminException {
	private static final long serialVersionUID = 1L;

	public InvalidSiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
