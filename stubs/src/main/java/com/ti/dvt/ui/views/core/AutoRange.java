/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

public class AutoRange extends Range {
	boolean auto;

	public AutoRange(boolean auto) {
		this.auto = auto;
	}

	public boolean getAuto() {
		return auto;
	}
}
