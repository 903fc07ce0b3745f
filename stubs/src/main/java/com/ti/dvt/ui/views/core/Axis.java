/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

public class Axis {
	final Range range;
	String unit = "";
	String displayFormat = "None";

	public Axis(Range range) {
		this.range = range;
	}

	public Range getRange() {
		return range;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getUnit() {
		return unit;
	}

	public void setDisplayFormat(String fmt) {
		displayFormat = fmt;
	}

	public String getDisplayFormat() {
		return displayFormat;
	}
}
