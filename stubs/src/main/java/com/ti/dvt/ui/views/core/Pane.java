/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.ui.views.IDataDecorator;
import com.ti.dvt.ui.views.IMarkerService;
import com.ti.dvt.ui.views.IPane;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CopyOnWriteArrayList;

/** A pane of a view: shows one buffer and tells its listeners of selected times. */
public class Pane implements IPane, IMarkerService {
	final IBuffer buffer;
	final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();

	public Pane(IBuffer buffer) {
		this.buffer = buffer;
	}

	/** The pane's input: the buffer as the pane presents it. */
	class Decorator implements IDataDecorator, IBuffer {
		public Object getInput() {
			return buffer;
		}

		public int count() {
			return buffer.count();
		}

		public IChannelDescriptor getFormat() {
			return buffer.getFormat();
		}

		public void getRecord(int index, IDataField[] into) {
			buffer.getRecord(index, into);
		}
	}

	final Decorator input = new Decorator();

	/** @return the decorator over the buffer */
	public Object getInput() {
		return input;
	}

	public IBuffer getBuffer() {
		return buffer;
	}

	public void addRangeChangeListener(PropertyChangeListener l) {
		listeners.addIfAbsent(l);
	}

	public void removeRangeChangeListener(PropertyChangeListener l) {
		listeners.remove(l);
	}

	public IMarkerService getMarkerService() {
		return this;
	}

	public void notifyRangeChange(PropertyChangeEvent e) {
		for (PropertyChangeListener l : listeners) {
			l.propertyChange(e);
		}
	}

	public void rangeChangeNotified(PropertyChangeEvent e) {
	}
}
