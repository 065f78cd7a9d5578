// Stand-in for the engine's stream interface that messages are read from and written to.
package com.esri.arcgis.system;

public interface IStream {
}
