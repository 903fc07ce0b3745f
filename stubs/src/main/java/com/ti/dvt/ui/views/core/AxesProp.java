/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

public class AxesProp {
	final Axis x = new Axis(new Range());
	final Axis y = new Axis(new AutoRange(false));

	public Axis getXAxis() {
		return x;
	}

	public Axis getYAxis() {
		return y;
	}
}
