/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

/** An axis range; "SpanOption" 1 shows the last "span" units, 0 all. */
public class Range extends PropertySource {
	double min, max, span, start;

	public void setAll(double min, double max, double span, double start) {
		this.min = min;
		this.max = max;
		this.span = span;
		this.start = start;
	}

	@Override
	public String toString() {
		Object option = getPropertyValue("SpanOption");
		if (option != null && ((Integer) option) == 1) return "span " + getPropertyValue("span");
		if (max > min) return min + " .. " + max;
		return "all";
	}
}
