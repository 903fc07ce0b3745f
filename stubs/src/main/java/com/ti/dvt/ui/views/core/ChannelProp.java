/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

import org.eclipse.swt.graphics.RGB;

/** A channel of a line graph: the field it draws. */
public class ChannelProp {
	final String field;
	RGB rgb = new RGB(0, 0, 0);
	boolean visible = true;

	public ChannelProp(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}

	public void setForegroundRGB(RGB rgb) {
		this.rgb = rgb;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public boolean isVisible() {
		return visible;
	}
}
