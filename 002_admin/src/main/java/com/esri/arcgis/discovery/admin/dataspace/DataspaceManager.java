package com.esri.arcgis.discovery.admin.dataspace;

/** The manager of the site's dataspace, handed to the service-management providers. */
public class DataspaceManager {
}
