package com.esri.arcgis.discovery.statistics;

import java.util.concurrent.TimeUnit;

/** Tracks the end of the current interval; intervals are aligned to multiples of their length. */
public class IntervalTracker {
	private long intervalMillis = TimeUnit.MINUTES.toMillis(1);
	private long nextIntervalTime;

	public IntervalTracker() {
		setInterval(1, TimeUnit.MINUTES);
	}

	public synchronized void setInterval(long interval, TimeUnit unit) {
		intervalMillis = Math.max(1, unit.toMillis(interval));
		nextIntervalTime = (System.currentTimeMillis() / intervalMillis + 1) * intervalMillis;
	}

	/** @return the end of the current interval, in epoch milliseconds */
	public synchronized long getNextIntervalTime() {
		return nextIntervalTime;
	}

	/** Moves to the next interval that ends after now. */
	public synchronized void advanceIntervalTime() {
		nextIntervalTime += intervalMillis;
		long now = System.currentTimeMillis();
		if (nextIntervalTime <= now) {
			nextIntervalTime = (now / intervalMillis + 1) * intervalMillis;
		}
	}
}
