/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

public class RangeChange {
	final double start, end, marker;

	public RangeChange(double start, double end, double marker) {
		this.start = start;
		this.end = end;
		this.marker = marker;
	}

	/** @return the marked time, NaN for none */
	public double getMarkerValue() {
		return marker;
	}
}
