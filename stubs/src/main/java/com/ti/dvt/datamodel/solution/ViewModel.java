/* Stand-in for the vendor analysis framework (not the real product): the views of a solution. */
package com.ti.dvt.datamodel.solution;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.IViewInfo;
import com.ti.dvt.ui.views.core.DVTGraphProperty;
import com.ti.dvt.ui.views.core.LineBaseProp;
import com.ti.dvt.ui.views.core.Pane;
import com.ti.dvt.ui.views.core.TablePane;

import java.util.LinkedHashMap;

/** Views by id: "type:title@runtime". */
public class ViewModel {
	public static final String TABLE = "com.ti.dvt.ui.views.table";
	public static final String LINE = "com.ti.dvt.ui.views.line";
	public static final String DVTGRAPH = "com.ti.dvt.ui.views.dvtgraph";

	final LinkedHashMap<String, ViewInfo> views = new LinkedHashMap<String, ViewInfo>();
	final Solution solution;

	ViewModel(Solution solution) {
		this.solution = solution;
	}

	public class ViewInfo implements IViewInfo, IViewInfo.IPaneInfo {
		final String type, title;
		String buffer;
		final Object properties;
		Pane pane;

		ViewInfo(String type, String title, String buffer, String[] channels) {
			this.type = type;
			this.title = title;
			this.buffer = buffer;
			properties = type.equals(LINE) ? new LineBaseProp(channels)
					: type.equals(DVTGRAPH) ? new DVTGraphProperty() : null;
		}

		public int getPaneCount() { return 1; }
		public IPaneInfo getPaneInfo(int index) { return this; }
		public String getTitle() { return title; }
		public String getType() { return type; }
		public Object getProperties() { return properties; }
		public IPane getPane() { return pane; }

		/** Called by the view that shows this one: makes its pane over the buffer. */
		public Pane openPane() {
			IBuffer b = (IBuffer) solution.getDataModel().findProcessorByName(buffer);
			pane = type.equals(TABLE) ? new TablePane(b) : new Pane(b);
			return pane;
		}

		public void closePane() {
			pane = null;
		}
	}

	public class ConnectionMgr {
		public void connect(String bufferName, String viewId) {
			ViewInfo v = views.get(viewId);
			if (v != null) v.buffer = bufferName;
		}
	}

	void addView(String type, String title, String buffer, String[] channels) {
		views.put(type + ":" + title + "@" + solution.runtimeId, new ViewInfo(type, title, buffer, channels));
	}

	public IViewInfo getViewInfo(String viewId) {
		return views.get(viewId);
	}

	public String[] getViewIDs() {
		return views.keySet().toArray(new String[0]);
	}

	public ConnectionMgr getConnectionMgr() {
		return new ConnectionMgr();
	}
}
