// Stand-in for the engine's start-up on a thread: the engine is not part of this installation, so there is nothing to start.
package com.esri.arcgis.system;

public class EngineInitializer {
	public static void initializeServer(int productCode) {
	}
}
