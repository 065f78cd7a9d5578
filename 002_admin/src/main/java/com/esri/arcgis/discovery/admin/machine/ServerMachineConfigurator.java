package com.esri.arcgis.discovery.admin.machine;

/** Reads and writes this machine's own settings ({@link ServerMachineConfig}). */
public class ServerMachineConfigurator {
}
