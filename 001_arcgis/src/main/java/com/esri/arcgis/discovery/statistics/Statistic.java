/*
 * Keeps a running count, sum and maximum. add takes one value, include merges another Statistic,
 * and average divides sum by count, giving 0 when nothing has been added.
 */
package com.esri.arcgis.discovery.statistics;

import java.io.Serializable;

/** Count, sum and maximum of a series of values. */
public class Statistic implements Serializable {
	private static final long serialVersionUID = 1L;

	private long count;
	private double sum;
	private double maximum;

	public Statistic() {
	}

	public Statistic(Statistic other) {
		include(other);
	}

	public void add(double value) {
		// The first value sets the maximum outright rather than comparing it with the initial 0,
		// so adding -3 and then -5 gives a maximum of -3.
		maximum = count == 0 ? value : Math.max(maximum, value);
		count++;
		sum += value;
	}

	public void include(Statistic other) {
		if (other.count > 0) {
			// An empty other is skipped, so its maximum of 0 never replaces a negative maximum.
			maximum = count == 0 ? other.maximum : Math.max(maximum, other.maximum);
			count += other.count;
			sum += other.sum;
		}
	}

	public double average() {
		return count == 0 ? 0 : sum / count;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public double getSum() {
		return sum;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	public double getMaximum() {
		return maximum;
	}

	public void setMaximum(double maximum) {
		this.maximum = maximum;
	}
}
