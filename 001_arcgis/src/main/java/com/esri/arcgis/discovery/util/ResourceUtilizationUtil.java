package com.esri.arcgis.discovery.util;

import java.lang.management.ManagementFactory;

/** The memory and processors of this machine. */
public class ResourceUtilizationUtil {
	public enum STORAGE_UNIT {
		GIGABYTE(1L << 30);

		private final long bytes;

		STORAGE_UNIT(long bytes) {
			this.bytes = bytes;
		}
	}

	/** @return the machine's physical memory in the unit (rounded down) */
	public static long getTotalMemory(STORAGE_UNIT unit) {
		return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize()
				/ unit.bytes;
	}

	public static int getNumberOfCores() {
		return Runtime.getRuntime().availableProcessors();
	}
}
