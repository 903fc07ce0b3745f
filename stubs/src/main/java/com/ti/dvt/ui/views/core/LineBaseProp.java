/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

import java.util.ArrayList;
import java.util.List;

public class LineBaseProp extends PropertySource {
	final ArrayList<AxesProp> axes = new ArrayList<AxesProp>();
	final ArrayList<ChannelProp> channels = new ArrayList<ChannelProp>();

	public LineBaseProp(String[] channelFields) {
		axes.add(new AxesProp());
		for (String f : channelFields) {
			channels.add(new ChannelProp(f));
		}
	}

	public List<AxesProp> getAxesProps() {
		return axes;
	}

	public List<ChannelProp> getChannelProps() {
		return channels;
	}
}
