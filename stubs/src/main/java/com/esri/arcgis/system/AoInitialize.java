// Stand-in for the engine's licence check: this installation holds no engine licence, so it always refuses.
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class AoInitialize {
	public int initialize(int productCode) throws AutomationException {
		throw new AutomationException(0x80040111, "No engine licence for product " + productCode);
	}
}
