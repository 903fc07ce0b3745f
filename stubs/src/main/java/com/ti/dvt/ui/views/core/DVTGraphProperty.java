/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

import java.util.ArrayList;
import java.util.List;

public class DVTGraphProperty extends PropertySource {
	final ArrayList<AxesProp> axes = new ArrayList<AxesProp>();
	ArrayList<ChannelProperty> channels = new ArrayList<ChannelProperty>();
	boolean hierarchical;

	public DVTGraphProperty() {
		axes.add(new AxesProp());
	}

	public List<AxesProp> getAxesProps() {
		return axes;
	}

	public void setHierarchical(boolean b) {
		hierarchical = b;
	}

	public void setChannelProperties(ArrayList<ChannelProperty> list) {
		channels = list;
	}

	public List<ChannelProperty> getChannelProperties() {
		return channels;
	}
}
