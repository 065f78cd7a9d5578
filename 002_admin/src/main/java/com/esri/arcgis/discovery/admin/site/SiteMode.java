package com.esri.arcgis.discovery.admin.site;

/** Whether the site's configuration may be changed. */
public class SiteMode {
	public enum SITE_MODE {
		EDITABLE, READ_ONLY
	}
}
