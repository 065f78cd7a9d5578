package com.esri.arcgis.discovery.admin.services;

/** The manager of the service extensions installed on this machine, whose files ExtensionNameFilter picks. */
public class ExtensionManager {
}
