package com.esri.arcgis.discovery.admin.store.file;

import com.esri.arcgis.discovery.admin.store.ServerConfigStore;

/** The file-system config store under its older class name: connections that name it use FSConfigPersistence. */
public class FSConfigStore extends ServerConfigStore {
}
