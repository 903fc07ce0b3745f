/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public interface IPane {
	Object getInput();

	void addRangeChangeListener(PropertyChangeListener l);

	void removeRangeChangeListener(PropertyChangeListener l);

	IMarkerService getMarkerService();

	void notifyRangeChange(PropertyChangeEvent e);

	void rangeChangeNotified(PropertyChangeEvent e);
}
